/*
 * Supplies the two pages of the setup screen to a ViewPager and manages their fragments directly.
 * instantiateItem and destroyItem queue adds and removes on one shared transaction, opened on
 * first use, which finishUpdate commits at once and then drops. getItem builds a new fragment on
 * each call and first gives it the PluginCalypso through a static field.
 */
package calypso.ble;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.R;

import java.util.Locale;

/**
 * Adds and removes the setup screen's pages as fragments
 */
public class SectionsPagerAdapter extends PagerAdapter {
        /**
         * Fixed at 2; getItem and getPageTitle know only positions 0 and 1.
         */
        private final int pageCount;

        private final PluginCalypso calypso;

        private final FragmentManager fragmentManager;
        private FragmentTransaction currentTransaction = null;

        private Fragment currentFragment = null;

        public SectionsPagerAdapter(PluginCalypso calypso, FragmentManager fragmentManager) {
            this.calypso = calypso;
            this.fragmentManager = fragmentManager;
            pageCount = 2;
        }
      
        /**
         * Tag for a page's fragment, for example container 5 and position 1 give
         * "android:switcher:5:1".
         */
        public static  String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its fragment, so a view matches when it is that fragment's
            // root view.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }
            // No fragment is looked up by tag first, so each call adds a new instance.
            Fragment fragment = getItem(position);
            currentTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), position));
            return fragment;
        }

        /**
         * All additions and removals between two finishUpdate calls are batched into one lazily
         * created transaction.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }
            currentTransaction.remove(fragment);
            if (fragment == currentFragment) {
                currentFragment = null;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            FragmentTransaction transaction = currentTransaction;
            if (transaction != null) {
                // Committing now makes the fragments' views exist as soon as the update ends;
                // allowing state loss avoids an exception once the activity has saved its state.
                transaction.commitNowAllowingStateLoss();
                // Cleared so that the next instantiateItem or destroyItem opens a fresh transaction.
                currentTransaction = null;
            }
        }

        public Fragment getItem(int position) {
            if(position == 0) {
                // Set before construction because the new fragment reads it in onCreateView.
                DataFragment.calypso = calypso;
                return new DataFragment();
            } else {
                SecondFragment.calypso = calypso;
                return new SecondFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return calypso.getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return calypso.getString(R.string.title_section2).toUpperCase(l);
            }
            // Any other position has no title.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // Fragments are added to the container by its id, so the container must have one.
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }
    }
