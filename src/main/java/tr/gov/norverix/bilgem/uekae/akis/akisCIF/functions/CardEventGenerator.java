package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when cards come and go in the terminals of
 * TerminalFactory.getDefault(). The first listener starts the watcher thread.
 */
public class CardEventGenerator {

    static final List<SmartCardEventListener> a = new CopyOnWriteArrayList<SmartCardEventListener>();
    private static Thread watcher;

    public static synchronized void addListener(SmartCardEventListener listener) {
        a.add(listener);
        if (watcher == null) {
            watcher = new Thread(new CardEventGenerator$1());
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public static void removeListener(SmartCardEventListener listener) {
        a.remove(listener);
    }
}
