/*
 * Builds an HTML table of the JVM memory pools, with one row per pool showing maximum, committed
 * and used sizes plus the used share. execute shows it to administrators only. getReport and
 * getReportSafe are static so other code can embed the same table, and the safe variant turns any
 * exception into an error message.
 */
package dk.lanlarex.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Hashtable;
import java.util.Iterator;

public class MemoryStatistics extends CodeunitPagecontent {

	/**
	 * These are binary units: megabyte is 1,048,576 and gigabyte is 1,073,741,824, which still
	 * fits in an int.
	 */
	static final int kilobyte = 1024;
	static final int megabyte = 1024 * kilobyte;
	static final int gigabyte = 1024 * megabyte;

	
	
	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		if ( user.isAdministrator() ) {
			return getReport(true).toString(); 
		} else {
			return "Administrators only";
		}
	}

	public static StringBuilder getReportSafe(boolean addHeader) {
		try {
			return getReport(addHeader);
		} catch ( Exception e ) {
			e.printStackTrace();
			return new StringBuilder("Error generating memory report: " + e.getMessage());
		}
	}
	
	public static StringBuilder getReport(boolean addHeader) {
		StringBuilder s = new StringBuilder();
		
		if ( addHeader ) {
			s.append("<h3>Memory statistics</h3>");
		}
		
		s.append("<table>");
		s.append("<tr>");
		s.append("<th>&nbsp;</th>");
		s.append("<th>Maximum</th>");
		s.append("<th>Commited</th>");
		s.append("<th>Used</th>");
		s.append("<th>Used %</th>");
		s.append("</tr>");
		
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();
			String name 	= item.getName();
			MemoryUsage usage 	= item.getUsage();
			
			// 100*used/max is integer division on longs, so the fraction is dropped before
			// Math.round sees it. For example, 2999 of 10000 bytes gives 29.
			int percentageUsed = Math.round(100*usage.getUsed()/usage.getMax());
			
			s.append("<tr>");
			s.append("<th>").append(name).append("</th>");
			s.append("<td>").append(convert(usage.getMax())).append("</td>");
			s.append("<td>").append(convert(usage.getCommitted())).append("</td>");
			s.append("<td>").append(convert(usage.getUsed())).append("</td>");
			s.append("<td>").append(percentageUsed).append(" %</td>");
			s.append("</tr>");
		}
		s.append("</table>");
		s.append("<style>#LanlaRexPage td { text-align: right; padding-left: 10px; padding-right: 10px; }</style>");
		
		return s;
	}
	
	/**
	 * Picks the largest unit the value strictly exceeds, and the division truncates. For example,
	 * 1,536 bytes gives 1 kB, while exactly 1024 stays 1024 bytes.
	 */
	public static String convert(long i) {
		if ( i > kilobyte ) {
			if ( i> megabyte ) {
				if ( i > gigabyte ) {
					return (Math.round(i/gigabyte)) + " gB";
				} else {
					return (Math.round(i/megabyte)) + " mB";
				}
			} else {
				return (Math.round(i/kilobyte)) + " kB";
			}
		} else {
			return i + " bytes";
		}
	}	
}
