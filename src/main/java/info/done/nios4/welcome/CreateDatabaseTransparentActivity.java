package info.done.nios4.welcome;

/**
 * The database creation wizard shown over HomeActivity (translucent theme in the manifest).
 * finishWithSuccess just closes it, revealing HomeActivity on the new database.
 */
public class CreateDatabaseTransparentActivity extends CreateDatabaseActivity {
}
