package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Mobile Vision's Barcode (Google Play services is not here): one code read by
 * {@link BarcodeDetector}. Parcelable, so a scanner can hand it back in a result intent.
 */
public class Barcode implements Parcelable {
    /** The symbology, a bit: 1 CODE_128, 2 CODE_39, 4 CODE_93, ... 256 QR_CODE, ... 4096 AZTEC. */
    public int format;
    /** The encoded text, as read. */
    public String rawValue;
    /** The text fit to show (for a URL, the address; for plain text, the text itself). */
    public String displayValue;
    /** What the text holds: 1 contact, 2 email, 3 ISBN, 4 phone, 5 product, 6 SMS, 7 text, 8 URL, 9 WiFi, 10 geo, 11 event. */
    public int valueFormat;
    /** The points the reader located, in frame pixels. */
    public Point[] cornerPoints;

    public Barcode(int format, String rawValue, String displayValue, int valueFormat, Point[] cornerPoints) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.valueFormat = valueFormat;
        this.cornerPoints = cornerPoints;
    }

    /** The smallest box holding the corner points. */
    public Rect getBoundingBox() {
        if (cornerPoints.length == 0) {
            return new Rect();
        }
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.set(Math.min(box.left, p.x), Math.min(box.top, p.y), Math.max(box.right, p.x), Math.max(box.bottom, p.y));
        }
        return box;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(format);
        out.writeString(rawValue);
        out.writeString(displayValue);
        out.writeInt(valueFormat);
        out.writeTypedArray(cornerPoints, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in.readInt(), in.readString(), in.readString(), in.readInt(),
                    in.createTypedArray(Point.CREATOR));
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
