/*
 * Stores named string settings as rows of the Settings table through ActiveAndroid. Static helpers
 * read one value by name, upsert a value, list every row and delete them all. setSetting looks a
 * name up before writing, so calling it again for the same name rewrites that row rather than
 * adding a second one.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Settings model for storing various settings throughout the app
 */

@SuppressWarnings({"WeakerAccess", "unused"})
@Table(name = "Settings")
public class SettingsModel extends Model {

    // Settings table column names
    @Column(name = "name")
    private String name = "";

    @Column(name = "value")
    private String value;

    public SettingsModel() {
        super();
    }

    public SettingsModel(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    public static String getSetting(String name) {
        // executeSingle gives the first matching row or null, so a missing setting and one stored
        // with a null value both return null.
        SettingsModel setting = new Select().from(SettingsModel.class).where("name = ?", name).executeSingle();
        return (setting != null) ? setting.getValue() : null;
    }

    public static List<SettingsModel> getAllSettings() {
        return new Select().from(SettingsModel.class).execute();
    }

    // No unique constraint is declared on name, so one row per name holds only as long as rows are
    // written through this method.
    public static void setSetting(String name, String value) {
        // Reusing the found row keeps its Id, so save() updates it instead of inserting.
        SettingsModel setting = new Select().from(SettingsModel.class).where("name = ?", name).executeSingle();
        if (setting == null) {
            setting = new SettingsModel(name, value);
            setting.save();
        } else {
            setting.setValue(value);
            setting.save();
        }
    }

    public static void clear() {
        // Loads every row and deletes each through its own delete call.
        for (SettingsModel setting : getAllSettings()) {
            setting.delete();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "SettingsModel{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
