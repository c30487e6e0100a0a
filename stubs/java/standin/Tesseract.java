package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in: text recognition handed on to Debian's tesseract (tesseract-ocr, tesseract-ocr-eng), for
 * the text reader stand-ins (ML Kit, Mobile Vision, the Cloud Vision server). Runs
 * `tesseract IMAGE stdout tsv` and reads its table into blocks, lines and words with their boxes (in
 * pixels). The program is the system property tesseract.path, else `tesseract`.
 */
public final class Tesseract {
    private static final long TIMEOUT_SECONDS = 60;

    private Tesseract() {
    }

    /** A box in pixels. */
    public static class Box {
        public int left, top, right, bottom;

        Box(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        void add(Box other) {
            left = Math.min(left, other.left);
            top = Math.min(top, other.top);
            right = Math.max(right, other.right);
            bottom = Math.max(bottom, other.bottom);
        }
    }

    public static final class Word extends Box {
        public final String text;

        Word(String text, int left, int top, int right, int bottom) {
            super(left, top, right, bottom);
            this.text = text;
        }
    }

    public static final class Line extends Box {
        public final List<Word> words = new ArrayList<>();

        Line(Word first) {
            super(first.left, first.top, first.right, first.bottom);
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Word word : words) {
                sb.append(sb.length() > 0 ? " " : "").append(word.text);
            }
            return sb.toString();
        }
    }

    public static final class Block extends Box {
        public final List<Line> lines = new ArrayList<>();

        Block(Line first) {
            super(first.left, first.top, first.right, first.bottom);
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Line line : lines) {
                sb.append(sb.length() > 0 ? "\n" : "").append(line.text());
            }
            return sb.toString();
        }
    }

    /** What was read: blocks in reading order. */
    public static final class Result {
        public final List<Block> blocks = new ArrayList<>();

        /** All the text, blocks parted by a blank line as in tesseract's own text output. */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Block block : blocks) {
                sb.append(sb.length() > 0 ? "\n\n" : "").append(block.text());
            }
            return sb.toString();
        }

        public List<Word> words() {
            List<Word> words = new ArrayList<>();
            for (Block block : blocks) {
                for (Line line : block.lines) {
                    words.addAll(line.words);
                }
            }
            return words;
        }
    }

    /** Reads the text of ARGB pixels, row by row. */
    public static Result recognize(int[] argb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        File png = File.createTempFile("ocr", ".png");
        try {
            ImageIO.write(image, "png", png);
            return recognize(png);
        } finally {
            png.delete();
        }
    }

    /** Reads the text of an image file (PNG, JPEG, ...). */
    public static Result recognize(File image) throws IOException {
        Process process = new ProcessBuilder(System.getProperty("tesseract.path", "tesseract"),
                image.getPath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String row; (row = reader.readLine()) != null; ) {
                rows.add(row);
            }
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("tesseract took too long");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            process.destroy();
        }
        if (process.exitValue() != 0) {
            throw new IOException("tesseract failed: " + process.exitValue());
        }
        return parse(rows);
    }

    /**
     * The TSV columns: level page block par line word left top width height conf text. Words (level 5)
     * with text are gathered into lines by (block, par, line) and lines into blocks by block.
     */
    private static Result parse(List<String> rows) {
        Result result = new Result();
        String blockKey = null, lineKey = null;
        Block block = null;
        Line line = null;
        for (String row : rows) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) {
                continue;
            }
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            Word word = new Word(c[11].trim(), left, top, left + Integer.parseInt(c[8]),
                    top + Integer.parseInt(c[9]));
            String bk = c[1] + "/" + c[2], lk = bk + "/" + c[3] + "/" + c[4];
            if (!lk.equals(lineKey)) {
                line = new Line(word);
                lineKey = lk;
                if (!bk.equals(blockKey)) {
                    block = new Block(line);
                    blockKey = bk;
                    result.blocks.add(block);
                }
                block.lines.add(line);
            }
            line.words.add(word);
            line.add(word);
            block.add(word);
        }
        return result;
    }
}
