/*
 * Keeps push messages in an ActiveAndroid table keyed by push_id and converts them to and from the
 * app's Push objects. savePush and savePushModelFromPush first look a row up by push_id, then
 * insert a copy or rewrite the stored row, so those paths keep one row per id. pushesToPushModels
 * instead inserts a row for every push it is given, without a lookup. getPushes lists rows by
 * descending Id, and clear reuses it to delete everything.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.Push;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Pushes")
public class PushModel extends Model {

    @Column(name = "push_id")
    private String pushId;
    @Column(name = "title")
    private String title;
    @Column(name = "message")
    private String message;
    @Column(name = "banner_url")
    private String bannerUrl;
    @Column(name = "click_destination_url")
    private String clickDestinationUrl;
    @Column(name = "date_created")
    private String dateCreated;

    public PushModel() {
        super();
    }

    public PushModel(final String pushId,
                     final String title,
                     final String message,
                     final String bannerUrl,
                     final String clickDestinationUrl,
                     final String dateCreated) {

        this.pushId = pushId;
        this.title = title;
        this.message = message;
        this.bannerUrl = bannerUrl;
        this.clickDestinationUrl = clickDestinationUrl;
        this.dateCreated = dateCreated;
    }


    /**
     * Ordering by Id DESC puts the row with the highest database Id first.
     */
    public static List<PushModel> getPushes() {
        List<PushModel> pushModels =  new Select().from(PushModel.class).orderBy("Id DESC").execute();
        return pushModels;
    }


    /**
     * A null id returns null without querying. Otherwise the result is the first row whose push_id
     * equals id, or null when none matches.
     */
    public static PushModel getPushById(Object id) {
        PushModel pushModel = null;
        if (id != null)
            pushModel =  new Select().from(PushModel.class).
                    where("push_id = ?", id).
                    executeSingle();
        return pushModel;
    }


    /**
     * Expects a stored row with the same push id, which savePush confirms before calling. Every
     * field, the creation date included, is copied from the fresh object onto that row, and the
     * row is saved.
     */
    public static void updatePush(PushModel pushModelFresh) {
        PushModel pushModelDb = getPushById(pushModelFresh.getPushId());
        pushModelDb.setPushId(pushModelFresh.getPushId());
        pushModelDb.setTitle(pushModelFresh.getTitle());
        pushModelDb.setMessage(pushModelFresh.getMessage());
        pushModelDb.setBannerUrl(pushModelFresh.getBannerUrl());
        pushModelDb.setClickDestinationUrl(pushModelFresh.getClickDestinationUrl());
        pushModelDb.setDateCreated(pushModelFresh.getDateCreated());
        pushModelDb.save();
    }


    /**
     * For a new id, a copy built from the argument is saved rather than the argument itself. An id
     * already stored is rewritten through updatePush.
     */
    public static void savePush(PushModel pushModel) {
        PushModel temp = getPushById(pushModel.getPushId());
        if (temp == null) {
            (new PushModel(
                    pushModel.getPushId(),
                    pushModel.getTitle(),
                    pushModel.getMessage(),
                    pushModel.getBannerUrl(),
                    pushModel.getClickDestinationUrl(),
                    pushModel.dateCreated
            )).save();
        } else {
            PushModel.updatePush(pushModel);
        }
    }


    /**
     * Both paths end by reading the row back, so the caller gets the stored instance with its
     * database Id. For an existing id, the row is first updated from the push.
     */
    public static PushModel savePushModelFromPush(Push push) {
        PushModel tempPushModel = getPushById(push.getId());
        if (tempPushModel == null) {
            (new PushModel(
                    push.getId(),
                    push.getTitle(),
                    push.getMessage(),
                    push.getBannerUrl(),
                    push.getClickDestUrl(),
                    push.getDateCreated()
            )).save();

            return getPushById(push.getId());
        } else {
            updatePushModelFromPush(push);
            return getPushById(push.getId());
        }
    }


    /**
     * Unlike updatePush, this leaves the stored creation date unchanged. A null push or an unknown
     * id does nothing.
     */
    public static void updatePushModelFromPush(Push push) {
        if (push != null) {
            PushModel pushModel = getPushById(push.getId());
            if (pushModel != null) {
                pushModel.setPushId(push.getId());
                pushModel.setTitle(push.getTitle());
                pushModel.setMessage(push.getMessage());
                pushModel.setBannerUrl(push.getBannerUrl());
                pushModel.setClickDestinationUrl(push.getClickDestUrl());
                pushModel.save();
            }
        }
    }


    /**
     * Saves every push as a new row without looking up push_id, so converting the same push twice
     * gives two rows with that id. A null array returns null.
     */
    public static PushModel[] pushesToPushModels(Push[] pushes) {
        PushModel[] pushModels = null;
        if (pushes != null) {
            pushModels = new PushModel[pushes.length];
            int index = 0;
            for (Push push : pushes) {
                pushModels[index] = new PushModel(
                        push.getId(),
                        push.getTitle(),
                        push.getMessage(),
                        push.getBannerUrl(),
                        push.getClickDestUrl(),
                        push.getDateCreated()
                );

                pushModels[index].save();
                ++index;
            }
        }

        return pushModels;
    }


    /**
     * Converts in array order without reading from or writing to the database. A null array
     * returns null.
     */
    public static Push[] pushModelsToPushes(PushModel[] pushModels) {
        Push[] pushes = null;
        if (pushModels != null) {
            pushes = new Push[pushModels.length];
            int index = 0;
            for (PushModel pushModel : pushModels) {
                pushes[index++] = new Push(
                        pushModel.getPushId(),
                        pushModel.getTitle(),
                        pushModel.getMessage(),
                        pushModel.getBannerUrl(),
                        pushModel.getClickDestinationUrl(),
                        pushModel.getDateCreated()
                );
            }
        }

        return pushes;
    }


    /**
     * Returns null for a null model; otherwise a Push with the same six values.
     */
    public static Push pushModelToPush(PushModel pushModel) {
        Push push = null;
        if (pushModel != null)
            push = new Push(
                    pushModel.getPushId(),
                    pushModel.getTitle(),
                    pushModel.getMessage(),
                    pushModel.getBannerUrl(),
                    pushModel.getClickDestinationUrl(),
                    pushModel.getDateCreated()
                );
        return push;
    }


    /**
     * Deletes every row one at a time, highest Id first, because it iterates over getPushes.
     */
    public static void clear(){
        List<PushModel> pushModels = PushModel.getPushes();
        for (PushModel pushModel : pushModels) {
            pushModel.delete();
        }
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }

    public void setClickDestinationUrl(String clickDestinationUrl) {
        this.clickDestinationUrl = clickDestinationUrl;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
