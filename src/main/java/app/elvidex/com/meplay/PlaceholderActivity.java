/*
 * Empty activity with no behavior beyond what AppCompatActivity provides.
 */
package app.elvidex.com.meplay;

import androidx.appcompat.app.AppCompatActivity;

public class PlaceholderActivity extends AppCompatActivity {
}
