/*
 * Keeps genre colours in the Genres table, with one row per name holding text and background
 * colour strings. getGenre finds a row by name. saveGenre and saveGenres insert when no row
 * matches and otherwise call updateGenre, which overwrites the loaded row's colours and saves it.
 * deleteGenres and clear both load every row and delete each in turn.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="Genres")
public class GenreModel extends Model {
	@Column(name = "name")
	private String name;

    /**
     * The column is spelt text_colour while the field is textColor; raw where clauses must use the
     * column name.
     */
    @Column(name="text_colour")
	private String textColor;

    @Column(name="background_colour")
    private String backgroundColor;

	/**
	 * No-argument constructor that ActiveAndroid uses to build rows loaded from the table.
	 */
	public GenreModel(){
		super();
	}

	public GenreModel(String name, String textColor, String backgroundColor){
        super();
		this.name = name;
		this.textColor = textColor;
        this.setBackgroundColor(backgroundColor);
	}

    /* static operations */

    public static List<GenreModel> getGenres() {
        return new Select().from(GenreModel.class).execute();
    }

    public static GenreModel getGenre(String name) {
        // Matches on the exact name string and returns the first such row, or null if there is
        // none.
        return new Select().from(GenreModel.class).where("name = ?", name).executeSingle();
    }

    /**
     * Requires a row with this name to exist. The name is the lookup key, so only the two colour
     * columns actually change. A null colour in the input overwrites the stored one.
     */
    public static void updateGenre(GenreModel genreModel){
        GenreModel genreModel1 = GenreModel.getGenre(genreModel.getName());
        genreModel1.name = genreModel.getName();
        genreModel1.textColor = genreModel.getTextColor();
        genreModel1.backgroundColor = genreModel.getBackgroundColor();
        genreModel1.save();
    }

    /**
     * Returns true whenever a row already existed. After an insert it looks the name up again and
     * returns false only if nothing is found.
     */
    public static boolean saveGenre(GenreModel genreModel){
        GenreModel genreModel1 = GenreModel.getGenre(genreModel.getName());

        if (genreModel1 == null) {
            new GenreModel(genreModel.getName(), genreModel.getTextColor(), genreModel.getBackgroundColor()).save();
            genreModel1 = GenreModel.getGenre(genreModel.getName());

            if (genreModel1 == null){
                return false;
            }else{
                return true;
            }

        }else{
            GenreModel.updateGenre(genreModel);
        }

        return true;
    }

    /**
     * Handles each element like saveGenre without the read-back check. A list of [Rock/red,
     * Rock/blue] ends as a single Rock row with blue.
     */
    public static void saveGenres(List<GenreModel> genreModelList){
        for(GenreModel genreModel:genreModelList){
            GenreModel genreModel1 = GenreModel.getGenre(genreModel.getName());

            if (genreModel1 == null) {
                new GenreModel(genreModel.getName(), genreModel.getTextColor(), genreModel.getBackgroundColor()).save();
            }else{
                GenreModel.updateGenre(genreModel);
            }
        }
    }

    /**
     * Has the same effect as clear: it loads all genres, then deletes each one.
     */
    public static void deleteGenres() {
        for (GenreModel genreModel : getGenres()) {
            genreModel.delete();
        }
    }

    public static void clear(){
        List<GenreModel> genreModelList = GenreModel.getGenres();

        for (GenreModel genreModel:genreModelList){
            genreModel.delete();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
