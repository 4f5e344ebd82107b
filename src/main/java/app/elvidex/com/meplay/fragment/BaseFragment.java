package app.elvidex.com.meplay.fragment;

import androidx.fragment.app.Fragment;

import butterknife.Unbinder;

/**
 * Superclass of the app's fragments. A subclass that binds its views with ButterKnife keeps the
 * binding in unbinder; the views are released when the fragment's view is destroyed, which
 * nulls the bound fields.
 */
public class BaseFragment extends Fragment {

    protected Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
