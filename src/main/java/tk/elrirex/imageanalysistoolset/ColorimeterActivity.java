package tk.elrirex.imageanalysistoolset;

import androidx.appcompat.app.AppCompatActivity;

// Shell so that ActivityNavigator compiles; the screen itself is still to be written.
public class ColorimeterActivity extends AppCompatActivity {
}
