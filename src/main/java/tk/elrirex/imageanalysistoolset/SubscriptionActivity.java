package tk.elrirex.imageanalysistoolset;

import androidx.appcompat.app.AppCompatActivity;

// Shell standing in while the real SubscriptionActivity is kept out of the compile (pom.xml).
public class SubscriptionActivity extends AppCompatActivity {
}
