/*
 * Starts file-queue indexing with an HTTP GET to the configured file handler URL; the service
 * writes out the response text, while main discards it.
 */
package dk.lanlarex.lucene.index;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.services.Service;
import dk.p2e.util.HttpContent;

public class ServiceIndexFileQueue extends Service {

    @Override
    public void execute() {
        writeText(executeStandalone());
    }
    
    public static String executeStandalone() {
        // Call the file handler URL
        return HttpContent.getHttp(Policy.fulltextFileHandlerURL);        
    }
    
    public static void main(String[] args) {
        // Call the file handler URL
        HttpContent.getHttp(Policy.fulltextFileHandlerURL);        
    }    

}
