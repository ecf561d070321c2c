/*
 * Holds one Bluetooth adapter, paired device, RFCOMM socket and CommManager in static fields
 * shared by every caller, including BT6000Manager. findBT picks the device, openBT connects to it
 * and wraps its streams in a fresh CommManager, and closeBT ends the CommManager and closes the
 * socket. findBT must succeed before openBT, because openBT builds the socket from m_BtDevice.
 */
package it.solvanor.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class BTManager
{
    public static BluetoothAdapter m_BtAdapter;
    public static BluetoothSocket m_BtSocket;
    public static BluetoothDevice m_BtDevice;

    public static CommManager mCommMngr;

    /**
     * Creating an instance overwrites the shared adapter and CommManager for all callers.
     */
    public BTManager()
    {
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();

        mCommMngr = new CommManager();
    }

    /**
     * Returns false if Bluetooth is off or nothing is paired; otherwise it takes the first bonded
     * device in the set's iteration order whose name contains deviceName, so "BT6000" also matches
     * a longer name that includes it.
     */
    public static boolean findBT(String deviceName)
    {
        boolean found = false;

        if (m_BtAdapter == null) m_BtAdapter = BluetoothAdapter.getDefaultAdapter();

        // If disabled return
        if(!m_BtAdapter.isEnabled()) return(found);

        // Get paired devices
        Set<BluetoothDevice> pairedDevices = m_BtAdapter.getBondedDevices();
        if(pairedDevices == null) return(found);
        if (pairedDevices.size() > 0)
            // There are paired devices. Get the name and address of each paired device.
            for(BluetoothDevice device : pairedDevices)
            {
                String name = device.getName();
                if(name == null) continue;
                if(name.contains(deviceName))
                {
                    m_BtDevice = m_BtAdapter.getRemoteDevice(device.getAddress());
                    found = true;
                    break;
                }
            } // end for(BluetoothDevice device : pairedDevices)

        return(found);
    }

    public static void openBT() throws IOException
    {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        // A socket that is already connected is kept, and only a missing or dropped one is
        // replaced.
        if(m_BtSocket == null || m_BtSocket.isConnected() == false)
        {
            // Troviamo il canale di comunicazione
            Log.e("BTManager: openBT", " cancel discovery:" + m_BtAdapter.cancelDiscovery());
            if(m_BtSocket != null)
            {
                m_BtSocket.close();
                m_BtSocket = null;
            }
            m_BtSocket = m_BtDevice.createRfcommSocketToServiceRecord(uuid);

            try
            {
                m_BtAdapter.cancelDiscovery();
                m_BtSocket.connect();
            }
            catch (IOException e)
            {
                // A failed connect is retried once with a brand-new socket; if that also fails,
                // the first exception is rethrown, not the retry's.
                try
                {
                    m_BtAdapter.cancelDiscovery();
                    if(m_BtSocket != null)
                    {
                        m_BtSocket.close();
                        m_BtSocket = null;
                    }

                    m_BtSocket = m_BtDevice.createRfcommSocketToServiceRecord(uuid);
                    m_BtSocket.connect();
                }
                catch (Exception ee)
                {
                    Log.e("BTManager: openBT", " failed:" + ee.getMessage());
                    throw(e);
                }
            }
        }

        // This runs even when the socket was already connected, so any earlier CommManager is
        // replaced by a new one on the same streams.
        mCommMngr = new CommManager();
        mCommMngr.initComm(m_BtSocket.getInputStream(), m_BtSocket.getOutputStream());
    }

    public static void closeBT() throws IOException
    {
        // Only a connected socket is closed, and both fields are then nulled so isConnected
        // reports false.
        if(isConnected())
        {
            mCommMngr.endComm();
            mCommMngr = null;

            m_BtSocket.close();
            m_BtSocket = null;
        }
    }

    public static boolean isConnected()
    {
        return(m_BtSocket != null && m_BtSocket.isConnected());
    }

    public static boolean isEnabled()
    {
        // Gets the adapter lazily and reports false on a device that has none.
        if(m_BtAdapter == null) m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(m_BtAdapter == null) return(false);

        return(m_BtAdapter.isEnabled());
    }

}
