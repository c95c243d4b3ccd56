/*
 * Builds a list of port identifiers by asking the factory for each name COM<n> over an inclusive
 * number range, skipping names it rejects, then enumerates that list once by index. The default
 * range is 1 to 2, and the two-argument constructor starts at 1. A start above the end yields an
 * empty list.
 */
package dan.keyreader.util;

import dan.keyreader.comm.exception.DanNoSuchPortException;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;

public class DanWindowsComPortEnumeration implements Enumeration<DanCommPortIdentifier>
{
	private ArrayList<DanCommPortIdentifier> iCommPortList = new ArrayList<DanCommPortIdentifier>();
	private int iCurrent;

	public DanWindowsComPortEnumeration(DanCommPortFactory pCommFactory)
	{
		this(pCommFactory, 1, 2);
	}
	
	public DanWindowsComPortEnumeration(DanCommPortFactory pCommFactory, int pEnd)
	{
		this(pCommFactory, 1, pEnd);
	}
	
	public DanWindowsComPortEnumeration(DanCommPortFactory pCommFactory, int pStart, int pEnd)
	{
		for (int lPortNr = pStart; lPortNr <= pEnd; lPortNr++)
		{
			try
			{
				// For start 1 and end 3 this requests COM1, COM2 and COM3.
				DanCommPortIdentifier lComm = pCommFactory.getCommPortIdentifier("COM" + lPortNr);
				iCommPortList.add(lComm);
			}
			catch (DanNoSuchPortException pEx)
			{
				// port not available, skip it
			}
		}
		iCurrent = 0;
	}
	
	public DanWindowsComPortEnumeration(ArrayList<DanCommPortIdentifier> pList)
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
