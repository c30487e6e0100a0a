package tk.elrirex.imageanalysistoolset;

import androidx.appcompat.app.AppCompatActivity;

// Shell standing in while the real BarcodeDetectorActivity is kept out of the compile (pom.xml).
public class BarcodeDetectorActivity extends AppCompatActivity {
}
