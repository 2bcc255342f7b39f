package calypso.ble;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

/**
 * Page-change callbacks that do nothing. The PluginCalypso argument is ignored.
 */
public class EmptyPageListener implements a.q.a.n  {

        public EmptyPageListener(PluginCalypso calypso){}

        @Override
        public void a(int i) {

        }

        @Override
        public void b(int i, float v, int i1) {

        }

        @Override
        public void d(int i) {

        }
    }
