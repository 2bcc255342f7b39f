package calypso.ble;

import a.j.a.b0;

import android.view.View;
import android.view.ViewGroup;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.R;

import java.util.Locale;

/**
 * Manages the management of many fragments
 */
public class SectionsPagerAdapter extends a.q.a.a_2 {
        private final int pageCount;

        private final PluginCalypso calypso;

        private final a.j.a.n fragmentManager;
        private a.j.a.a_2 currentTransaction = null;

        private a.j.a.h currentFragment = null;

        public SectionsPagerAdapter(PluginCalypso calypso, a.j.a.n fragmentManager) {
            this.calypso = calypso;
            this.fragmentManager = fragmentManager;
            pageCount = 0;
        }
      
        /**
         * For example, viewId 7 and id 0 give "android:switcher:7:0".
         */
        public static  String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        /**
         * All removals between two b() calls are batched into one lazily created transaction.
         */
        @Override
        public void a(ViewGroup container, int position, Object object) {
            a.j.a.h fragment = (a.j.a.h) object;
            if (currentTransaction == null) {
                currentTransaction = new a.j.a.a_2((b0) fragmentManager);
            }
            currentTransaction.f(fragment);
            // The removed fragment can no longer be the current one.
            if (fragment == currentFragment) {
                currentFragment = null;
            }
        }

        /**
         * Runs the batched transaction at once rather than posting it, so the removals take effect
         * before the pager continues.
         */
        @Override
        public void b(ViewGroup container) {
            a.j.a.a_2 transaction = currentTransaction;
            if (transaction != null) {
                // A transaction added to the back stack cannot be executed here.
                if (transaction.h) {
                    throw new IllegalStateException("This transaction is already being added to the back stack");
                }
                // run the pending transaction right away
                b0 manager = transaction.r;
                if (manager.q != null && !manager.x) {
                    manager.P(true);
                    if (transaction.a(manager.z, manager.A)) {
                        manager.e = true;
                        // k() runs even if i0 throws, so the manager is not left mid-execution.
                        try {
                            manager.i0(manager.z, manager.A);
                        } finally {
                            manager.k();
                        }
                    }
                    manager.s0();
                    manager.O();
                    manager.i();
                }
                // Cleared even when the manager check skipped execution, so the next a() opens a
                // fresh transaction.
                currentTransaction = null;
            }
        }

        /**
         * The static calypso is set before construction because both fragments read it from a
         * static field. Every position other than 0 yields a SecondFragment.
         */
        public a.j.a.h getItem(int position) {
            if(position == 0) {
                DataFragment.calypso = calypso;
                return new DataFragment();
            } else {
                SecondFragment.calypso = calypso;
                return new SecondFragment();
            }
        }

        /**
         * Titles are uppercased in the default locale; positions other than 0 and 1 have no title.
         */
        @Override
        public CharSequence c(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return calypso.getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return calypso.getString(R.string.title_section2).toUpperCase(l);
            }
            return null;
        }

        @Override
        public void d(ViewGroup container) {
            // The container id is required; makeFragmentName builds fragment names from it.
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }
    }
