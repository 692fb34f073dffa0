/*
 * Checks Download's lookup of cached items. The class setup installs a proxy MicroEmulator whose
 * getRecordStoreManager returns one MemoryRecordStoreManager and whose other methods return null,
 * so saved records live only in memory for the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class DownloadTest {

    @BeforeClass
    public static void memoryRecordStores() {
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(DownloadTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? stores : null;
                    }
                }));
    }

    @Test
    public void sameItemIsFreeAgainOnlyOnTheSameDay() {
        Download today = new Download("77", "1", "http://h/Down.aspx?ID=77&packid=1", "song", "e:/ring/song.mp3");
        today.save(today);
        Download yesterday = new Download("78", "1", "http://h/Down.aspx?ID=78&packid=1", "old", "e:/ring/old.mp3");
        // Moving the time back by 24 hours, 86,400,000 ms, puts this entry on the previous day.
        yesterday.time -= 24L * 3600 * 1000;
        yesterday.save(yesterday);

        Download lookup = new Download();
        // A hit needs the id and the pack id to match and the entry saved on the current day; the
        // found entry is then in cached with its url and save path.
        assertTrue(lookup.findCached("77", "1"));
        assertEquals("http://h/Down.aspx?ID=77&packid=1", lookup.cached.url);
        assertEquals("e:/ring/song.mp3", lookup.cached.savePath);
        // "77" with pack "2" misses on the pack id, and "78" with pack "1" misses on its day.
        assertFalse(lookup.findCached("77", "2"));
        assertFalse(lookup.findCached("78", "1"));
    }
}
