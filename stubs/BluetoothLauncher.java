/*
 * Host glue, not game code: a stand-in for the phone's JSR-82 support when the game runs in
 * MicroEmulator on a desktop. MicroEmulator 2.0.4 has no connector for "btl2cap:" URLs, so this
 * launcher registers one that hands the URL to BlueCove (com.intel.bluetooth.MicroeditionConnector)
 * and then starts MicroEmulator with the given arguments.
 *
 * Two instances can talk through BlueCove's emulated radio (bluecove-emu): start
 *   java -cp <classpath> com.intel.bluetooth.rmi.Server
 * once, then each instance with
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
 *        -cp <classpath> BluetoothLauncher NET_Lizard
 * (microemulator before bluecove on the classpath, so MicroEmulator's javax.microedition.io
 * .Connector is the one used; Maven's dependency order already gives that).
 */
import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class BluetoothLauncher {

    public static void main(String[] args) {
        register();
        org.microemu.app.Main.main(args);
    }

    /** Routes Connector.open("btl2cap:...") inside MicroEmulator to BlueCove. */
    public static void register() {
        ImplFactory.registerGCF("btl2cap", new BlueCoveConnector());
    }

    /** The GCF connector MicroEmulator calls for "btl2cap:" URLs. */
    static final class BlueCoveConnector extends ConnectorAdapter {
        public Connection open(String name, int mode, boolean timeouts) throws IOException {
            return com.intel.bluetooth.MicroeditionConnector.open(name, mode, timeouts);
        }
    }
}
