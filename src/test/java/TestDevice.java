/*
 * Sets up, once per JVM, the emulator state that lcdui and record-store code expect when it runs
 * from plain tests. `init` builds an `EmulatorContext` from no-UI and J2SE display, input and font
 * pieces and passes it to `DeviceImpl.create` to install a device in `DeviceFactory`. It then
 * installs a proxy `MicroEmulator` that answers only `getRecordStoreManager`, and finally sets a
 * `KuGouPlayer` as the current MIDlet. Callers should run `init` before any code that needs a
 * device or record stores.
 */
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives a plain JVM test MicroEmulator's device (images, fonts, canvas), in-memory record stores and a current MIDlet (resources load through it). */
final class TestDevice {
    private static boolean ready;

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        // The flag is set before any setup runs, so if setup throws, later calls still return
        // early and never retry.
        ready = true;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // `TestDevice` is in the default package, so relative names also resolve from the
            // classpath root.
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        // The proxy returns this same manager object on every call, so all callers share one set
        // of stores.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TestDevice.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every other `MicroEmulator` method answers null.
                        return method.getName().equals("getRecordStoreManager") ? stores : null;
                    }
                }));
        MIDletBridge.setCurrentMIDlet(new KuGouPlayer());
    }
}
