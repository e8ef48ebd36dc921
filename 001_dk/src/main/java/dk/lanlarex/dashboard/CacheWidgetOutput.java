/*
 * Keeps static, process-wide state: rendered widget HTML keyed by widget id, and one
 * DashboardContainer built on the first getDashboardContainer call and reused afterwards.
 * clearCache drops both, so the next request reloads dashboards and widgets from the database.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;

import java.util.Hashtable;

/**
 * Shared cache of rendered widget output and of the loaded dashboard container.
 */
public class CacheWidgetOutput {

    static Hashtable<Integer, String> cache = new Hashtable<Integer, String>();

    static DashboardContainer dbc;
    
    public static  String getCache( int WidgetId){
        // Returns null for a widget id that was never stored.
        return cache.get(WidgetId);
    }

    public static void setCache( int WidgetId, String output){
        cache.put(WidgetId, output);
    }

    public static DashboardContainer getDashboardContainer(Command command){
        if (dbc==null) dbc=new DashboardContainer(command);
        return dbc;
    }

    public static  void clearCache(){
        cache = new Hashtable<Integer, String>();
        dbc=null;
    }
}
