package dk.p2e.blanket.services;

import dk.p2e.blanket.olap.OlapBuilderData;

/**
 * Service that builds all OLAP data
 */
public class BuildOlapGeneric extends Service {

    @Override
    public void execute() {
        // All building and error handling happen in OlapBuilderData on the inherited connection.
        OlapBuilderData.buildAllOlapData(conn);
    }

}
