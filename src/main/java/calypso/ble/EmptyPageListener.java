/*
 * Page-change listener whose three callbacks do nothing; registering it adds no reaction to
 * paging, and the constructor keeps no reference to its argument.
 */
package calypso.ble;

import androidx.viewpager.widget.ViewPager;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

public class EmptyPageListener implements ViewPager.OnPageChangeListener  {

        public EmptyPageListener(PluginCalypso calypso){}

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

        }
    }
