/*
 * Fetches a configured URL, counts the site as up only if the page contains a given goodword, and
 * texts every number in Policy.adminWarningSmsList on the second failure in a row. siteFailed
 * keeps per-URL state across calls on the same instance. A success clears that state, so a later
 * outage can alert again. errors and message are not declared here, so they come from Service.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SmsDelivery;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

/**
 * Check if website is alive.
 * SMS System admin after two failures in a row.
 */

public class WebsiteMonitor extends Service {

	@Override
	public void execute() {

		testWebsiteAndSendWarning( Policy.serviceWebsiteMonitorURL , Policy.serviceWebsiteMonitorGW);
				
	}
	
	

	/**
	 * Keyed by URL: absent means the last check passed, 1 means one failure so far, and -1 means
	 * the SMS has already gone out for this outage.
	 */
	Hashtable<String,Integer> siteFailed = new Hashtable<String,Integer>();
	private void testWebsiteAndSendWarning(String url, String goodword) {
		boolean test = testWebsite(url, goodword);
		if( test ){
			Systemout.printservice("SUCCES: "+ url);
			if( siteFailed.containsKey(url) ){
				siteFailed.remove(url);
			}
		}else{
			Systemout.printservice("FAILED: "+ url);
			// Trace: fail stores 1; the next fail sees 1 > -1, sends the SMS and stores -1;
			// further fails see -1 and stay silent until a success removes the key.
			if( siteFailed.containsKey(url) ){			// second failure
				if( siteFailed.get(url) > -1 ){				// only the first time - avoid multiple sms's
					sendDowntimeSms(url);
					errors=true; message = "Failed: "+ url;
				}
				siteFailed.put(url, -1);;
			}else{
				siteFailed.put(url, 1);;
			}
			
		}
		
	}

	
	
	/**
	 * Null content, a page without the goodword and any exception all count as a failure.
	 */
	private boolean testWebsite(String url, String goodword) {
		try{
			String content = getHttp(url);
			if( content == null ){
				return false;
			}
			else if( ! content.contains(goodword) ){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	private String getHttp(String url) throws Exception {
		return HttpContent.getHttp(url);
	}


	private void sendDowntimeSms(String url) {
		String sms = "ERROR AT: "+url;
		// Numbers are separated by single spaces, and each piece gets the same text.
		String[] number = Policy.adminWarningSmsList.split(" ");
		for( int i=0; i<number.length;i++){
			SmsDelivery.sendSms(number[i], sms);
		}
	}


	/**
	 * If the first and fifth calls pass and the FOOBAR!!! calls fail, the third call sends the
	 * SMS, the fourth is silent and the sixth only records a new first failure.
	 */
	public static void main(String[] args){
		Policy.smsConnectUrl = "https://www.cpsms.dk/sms/?username=USERNAME&password=PASSWORD&utf8=1&from=SENDER";
		Policy.smsTestMode=false;
		WebsiteMonitor test = new WebsiteMonitor();
		test.testWebsiteAndSendWarning("http://alpha.monitored-site.example/AppServer/service?OkToday=1", "<flag><name>Authentication</name><value>OK</value></flag>");
		test.testWebsiteAndSendWarning("http://alpha.monitored-site.example/AppServer/service?OkToday=1", "FOOBAR!!!");
		test.testWebsiteAndSendWarning("http://alpha.monitored-site.example/AppServer/service?OkToday=1", "FOOBAR!!!");
		test.testWebsiteAndSendWarning("http://alpha.monitored-site.example/AppServer/service?OkToday=1", "FOOBAR!!!");
		test.testWebsiteAndSendWarning("http://alpha.monitored-site.example/AppServer/service?OkToday=1", "<flag><name>Authentication</name><value>OK</value></flag>");
		test.testWebsiteAndSendWarning("http://alpha.monitored-site.example/AppServer/service?OkToday=1", "FOOBAR!!!");
		
	}
	

}
