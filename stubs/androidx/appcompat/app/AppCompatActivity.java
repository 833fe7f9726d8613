// Stands in for androidx.appcompat.app.AppCompatActivity (androidx is not served here): the
// framework's android.app.Activity.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
