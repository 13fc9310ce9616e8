package androidx.fragment.app;

import com.lorvino.fragments.BaseFragment;

/**
 * A screen opened from a deep link. MainNavigator marks it when it is reached again by going back,
 * so it does not handle its link a second time.
 */
public abstract class DeepLinkFragment extends BaseFragment {
    protected boolean m_IsBack = false;

    public void setIsBack(boolean isBack) {
        m_IsBack = isBack;
    }
}
