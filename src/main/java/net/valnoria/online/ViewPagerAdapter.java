/*
 * Supplies a two-page pager whose pages are chosen by fragment class rather than by fixed
 * instances. Each slot of mFragmentClasses holds a Class that getItem instantiates reflectively,
 * and getItemId is derived from that Class, so putting a different class in a slot makes the pager
 * build a new fragment. replaceItem swaps a slot, calls notifyDataSetChanged so that
 * getItemPosition can drop fragments whose class no longer appears, and passes state from the old
 * fragment to the new one through onReplace. instantiateItem and destroyItem keep mFragments in
 * step with the live pages for getFragment, and saveState and restoreState carry the class choices
 * across recreation as class names.
 */
package net.valnoria.online;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.valnoria.online.fragments.BaseFragment;
import net.valnoria.online.fragments.CabinetInfoFragment;
import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.fragments.FreeWifiEnterFragment;
import net.valnoria.online.fragments.FreeWifiMainFragment;
import net.valnoria.online.fragments.FreeWifiStatusFragment;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page positions, also used as indexes into mFragmentClasses and mFragments.
     */
    public static final int ITEM_CABINET = 0;
    public static final int ITEM_FREEWIFI = 1;

    /**
     * Two pages; SavedState reads back exactly this many class names.
     */
    private static final int COUNT = ITEM_FREEWIFI + 1;

    private final Resources mResources;
    /**
     * Which fragment class each page shows; getItem, getItemId and getItemPosition all read it, so
     * changing an entry changes what the pager creates and keeps.
     */
    private Class<?>[] mFragmentClasses = new Class<?>[COUNT];
    /**
     * Live page fragments by position, filled by instantiateItem and cleared by destroyItem, so an
     * entry is null while its page is not instantiated.
     */
    private final BaseFragment[] mFragments = {null, null};

    /**
     * Parcels the chosen classes as their names, one string per slot in slot order.
     */
    private static class SavedState implements Parcelable {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final Class<?>[] mFragmentClasses;

        private SavedState(final Class<?>[] classes) {

            mFragmentClasses = new Class<?>[classes.length];
            System.arraycopy(classes, 0, mFragmentClasses, 0, classes.length);
        }

        /**
         * Reads the names back in the order writeToParcel wrote them; if a class cannot be loaded,
         * that slot and all later ones stay null, and with no class loader every slot stays null.
         */
        private SavedState(final Parcel source) {

            mFragmentClasses = new Class<?>[COUNT];

            final ClassLoader classLoader = this.getClass().getClassLoader();

            if (classLoader != null) {

                try {
                    for (int i = 0; i < COUNT; i++) {
                        mFragmentClasses[i] = classLoader.loadClass(source.readString());
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            for (Class<?> c : mFragmentClasses) {
                dest.writeString(c.getName());
            }
        }
    }

    ViewPagerAdapter(final FragmentManager fragmentManager, final Resources resources, final boolean cabinetInfo, final boolean freeWifiStatus) {
        super(fragmentManager);

        mResources = resources;
        chooseFragments(cabinetInfo, freeWifiStatus);
    }

    /**
     * Each page has two candidates: for example, cabinetInfo true with freeWifiStatus false gives
     * CabinetInfoFragment on page 0 and FreeWifiMainFragment on page 1.
     */
    private void chooseFragments(final boolean cabinetInfo, final boolean freeWifiStatus) {

        mFragmentClasses[ITEM_CABINET] = cabinetInfo ? CabinetInfoFragment.class : CabinetMainFragment.class;
        mFragmentClasses[ITEM_FREEWIFI] = freeWifiStatus ? FreeWifiStatusFragment.class : FreeWifiMainFragment.class;
    }

    /**
     * Changes the slot without notifying the pager, so it only affects what the pager creates or
     * keeps the next time it asks.
     */
    void setFreeWifiEnterFragment() {
        mFragmentClasses[ITEM_FREEWIFI] = FreeWifiEnterFragment.class;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than ITEM_CABINET gets the FreeWiFi title.
        return position == ITEM_CABINET ? mResources.getString(R.string.title_lds_page)
                : mResources.getString(R.string.title_freewifi_page);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags its fragments with this id, so a slot holding a different
        // class yields a different tag and a new fragment instead of the old one being reattached.
        return System.identityHashCode(mFragmentClasses[position]);
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Needs a public no-argument constructor; any failure ends in the RuntimeException
            // below.
            return (Fragment) mFragmentClasses[position].newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException ignored) {
        }

        throw new RuntimeException("Couldn't instantiate the item.");
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public int getItemPosition(final Object object) {

        // Keeps a fragment if its exact class is in any slot; otherwise POSITION_NONE lets the
        // pager destroy it, e.g. an old FreeWifiMainFragment once page 1 holds
        // FreeWifiStatusFragment.
        int i = COUNT;
        while (i-- > 0) {
            if (object.getClass() == mFragmentClasses[i]) {
                return POSITION_UNCHANGED;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        final Object result = super.instantiateItem(container, position);
        mFragments[position] = (BaseFragment) result;

        return result;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {

        super.destroyItem(container, position, object);

        mFragments[position] = null;
    }

    @Override
    public Parcelable saveState() {
        return new SavedState(mFragmentClasses);
    }

    @Override
    public void restoreState(final Parcelable parcel, final ClassLoader classLoader) {
        final SavedState savedState = (SavedState) parcel;
        // Copies the restored classes into a new array instead of sharing the SavedState's array.
        mFragmentClasses = new Class<?>[savedState.mFragmentClasses.length];
        System.arraycopy(savedState.mFragmentClasses, 0, mFragmentClasses, 0, savedState.mFragmentClasses.length);
    }

    BaseFragment getFragment(final int position) {
        return mFragments[position];
    }

    /**
     * Returns false and does nothing when the slot already holds fragmentClass. Otherwise the
     * page's live fragment must exist: its onReplace(false, null) result is handed to
     * mFragments[position].onReplace(true, ...) after notifyDataSetChanged, which is when the
     * pager may store a new page there through instantiateItem.
     */
    boolean replaceItem(final int position, final Class<?> fragmentClass) {

        if (fragmentClass != mFragmentClasses[position]) {
            final Object state = mFragments[position].onReplace(false, null);
            mFragmentClasses[position] = fragmentClass;
            notifyDataSetChanged();
            mFragments[position].onReplace(true, state);
            return true;
        }

        return false;
    }
}
