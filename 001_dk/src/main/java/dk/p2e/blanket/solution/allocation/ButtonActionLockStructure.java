/*
 * Applies the inherited structure status update in the opposite direction, moving locations and
 * premiums from their defined status to their locked status for the company and year.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.Parser;

public class ButtonActionLockStructure extends ButtonActionUnlockStructure
{

	@Override
	protected String getActionTitle()
	{
		return "locked";
	}

	@Override
	protected void getConfigurations()
	{
		// Each field deliberately receives the opposite configuration value. With defaults,
		// statusLocationDefined becomes 388 and statusLocationLocked becomes 305, so the inherited
		// SQL sets 388 where the status is 305.
		statusLocationDefined = Parser.getInteger(getConfigurationValueRESUSE("statusLocationLocked",""+statusLocationLockedDefault));
		statusLocationLocked = Parser.getInteger(getConfigurationValueRESUSE("statusLocationDefined",""+statusLocationDefinedDefault));
		statusPremiumDefined = Parser.getInteger(getConfigurationValueRESUSE("statusPremiumLocked",""+statusPremiumLockedDefault));
		statusPremiumLocked = Parser.getInteger(getConfigurationValueRESUSE("statusPremiumDefined",""+statusPremiumDefinedDefault));
	}
	
	/**
	 * Prefixes each key with the unlock class's simple name, for example
	 * "ButtonActionUnlockStructure.statusLocationLocked", so locking reads the same entries as
	 * unlocking.
	 */
	public String getConfigurationValueRESUSE(String name, String defaultValue)
	{
		String configName = ButtonActionUnlockStructure.class.getSimpleName()+"."+name;
		return c.getConfigurationValue(configName, defaultValue);
	}

		
}
