// Shrunk name of androidx.appcompat.app.AppCompatActivity.
package androidx.appcompat.app;

public class c_2 extends AppCompatActivity {
}
