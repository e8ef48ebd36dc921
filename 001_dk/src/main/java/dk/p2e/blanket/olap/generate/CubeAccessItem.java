/*
 * Holds one role's grants on one cube and renders them as a CubeGrant XML element. Field and
 * status calls append escaped grant lines to two buffers and record whether any allow was given.
 * getCubeDef then settles the cube's default level and wraps the status lines in a custom Status
 * hierarchy grant.
 */
package dk.p2e.blanket.olap.generate;

public class CubeAccessItem
{
    String cubeName;
    StringBuilder cubeFieldPermissions = new StringBuilder();

	StringBuilder cubeStatusPermissions = new StringBuilder();

    String defaultLevel;

    /**
     * allAccess only sets the starting default; getCubeDef may still raise it to "all".
     */
    public CubeAccessItem(String name, boolean allAccess)
    {
        cubeName = name;
        defaultLevel = allAccess ? "all" : "none";
    }


	/*
	* Add access to a specific feltNavn
	*/
	boolean fieldsPosSpecified = false;
	/**
	 * Field names are escaped before they go into the attribute. An allow also marks that at least
	 * one field is explicitly permitted, which keeps the default level as it was set.
	 */
	public void addAccessField(String field, boolean allow)
	{
        field = MondrianEncoder.escapeHTML(field);

		if(allow)
        {
			fieldsPosSpecified = true;
			cubeFieldPermissions.append("\t\t\t<HierarchyGrant hierarchy=\"[" + field + "]\" access=\"all\"/>\n");
        }
		else
        {
			cubeFieldPermissions.append("\t\t\t<HierarchyGrant hierarchy=\"[" + field + "]\" access=\"none\"/>\n");
        }
	}

	/*
	 * Add access to a specific status restriction
	 */
    boolean statusPosSpecified = false;
	/**
	 * Status lines are nested one level deeper because getCubeDef places them inside the Status
	 * HierarchyGrant.
	 */
	public void addAccessStatus(String status, boolean allow)
    {
        status = MondrianEncoder.escapeHTML(status);

        if(allow)
        {
            statusPosSpecified = true;
            cubeStatusPermissions.append("\t\t\t\t<MemberGrant member=\"[Status].[" + status + "]\" access=\"all\"/>\n");
        }
        else
        {
            cubeStatusPermissions.append("\t\t\t\t<MemberGrant member=\"[Status].[" + status + "]\" access=\"none\"/>\n");
        }
	}


    /**
     * Example: with only a deny for field B and an allowed status "Open", no field was allowed, so
     * the default becomes "all". The output is a CubeGrant with access all, a none grant on [B],
     * and a custom Status hierarchy holding one member grant. If a field was allowed but no status
     * lines exist, a full Status dimension grant is added instead.
     */
    public String getCubeDef()
    {
		/*
		 * Without any allowed field the cube falls back to full access; otherwise, when no status
		 * grants exist, the Status dimension is granted in full.
		 */
		if (!fieldsPosSpecified) defaultLevel = "all";
		else if (cubeStatusPermissions.length() == 0) cubeFieldPermissions.append("\t\t\t<DimensionGrant dimension=\"[Status]\" access=\"all\"/>\n");

        StringBuilder def = new StringBuilder();
        def.append("\t\t<CubeGrant cube=\"" + MondrianEncoder.escapeHTML(cubeName) + "\" access=\"" + defaultLevel + "\">\n");

        if (cubeFieldPermissions.length() > 0) def.append(cubeFieldPermissions);

		if (cubeStatusPermissions.length() > 0)
		{
			def.append("\t\t\t<HierarchyGrant hierarchy=\"[Status]\" access=\"custom\" rollupPolicy=\"partial\" >\n");
			def.append(cubeStatusPermissions);
			def.append("\t\t\t</HierarchyGrant>\n");
		}

        def.append("\t\t</CubeGrant>\n");
        return def.toString();
    }
}
