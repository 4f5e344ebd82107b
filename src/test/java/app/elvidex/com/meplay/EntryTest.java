package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.elvidex.com.meplay.model.db.UserModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Entry and sign-in jobs, through the app's own screens against the stand-in backend. */
@RunWith(AppTestRunner.class)
public class EntryTest {

    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    @Test
    public void emailSignInStoresTheUserAndOpensTheDashboard() throws Exception {
        String email = Session.newEmail("signin");
        Session.signUp(email, "signin" + System.nanoTime());
        Intent dashboard = Session.signIn(email);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("New_Login", false));
        UserModel user = UserModel.getUser(1L);
        assertEquals(email, user.getEmail());
        assertTrue(user.isLoggedIn() && user.isRememberMe());
    }
}
