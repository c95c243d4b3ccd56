/*
 * Enumerates at most one port identifier, looked up by the configured device name, and only when
 * the configured device source path exists on disk. If the source is unset or missing, or the
 * factory throws DanNoSuchPortException, the enumeration stays empty. The second constructor
 * copies a given list instead. Iteration walks the list once by index.
 */
package dan.keyreader.util;

import dan.keyreader.comm.exception.DanNoSuchPortException;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

public class DanLinuxFixedComPortEnumeration implements Enumeration<DanCommPortIdentifier>
{
	private ArrayList<DanCommPortIdentifier> iCommPortList = new ArrayList<DanCommPortIdentifier>();
	private int iCurrent;

	public DanLinuxFixedComPortEnumeration(DanCommPortFactory pCommFactory)
	{
		try
		{
			String lLinuxDeviceSource = KeyReaderProperties.getInstance().getLinuxDeviceSource();

			String lLinuxDeviceName = KeyReaderProperties.getInstance().getLinuxDeviceName();

			if (lLinuxDeviceSource != null && new File(lLinuxDeviceSource).exists())
			{
				// The existence check uses the source path, but the lookup uses the separate
				// device name.
				DanCommPortIdentifier lComm = pCommFactory.getCommPortIdentifier(lLinuxDeviceName);
				iCommPortList.add(lComm);
			}
		}
		catch (DanNoSuchPortException pEx)
		{
			// port not available, list stays empty
		}
	}
	
	public DanLinuxFixedComPortEnumeration(ArrayList<DanCommPortIdentifier> pList)
	{
		iCommPortList.addAll(pList);
		iCurrent = 0;
	}
	
	@Override
	public boolean hasMoreElements()
	{
		return iCurrent < iCommPortList.size();
	}

	@Override
	public DanCommPortIdentifier nextElement()
	{
		return iCommPortList.get(iCurrent++);
	}
}
