/*
 * Represents one node in a tree of units that carry premiums, and computes per-group premium sums
 * and minimum-premium top-ups for it. calculateRecursively walks down childUnitList depth first
 * and assigns dotted paths. Once a node's children are done, each of its premiums is added to its
 * own sums and, through parentUnitNode, to every ancestor's aggregates, so a parent sees its
 * descendants' totals before it checks its own minimums. Per-group setup decides whether payment
 * and minimum handling apply. dbUpdate then writes each node's path, aggregates and HTML level
 * summary in one reused prepared statement.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.DbClose;
import dk.p2e.util.FormatNumber;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ItemUnitNode {

	/**
	 * Shared session: supplies the year, the active group set, currency conversion and the root
	 * object that inserts and updates database rows.
	 */
	SessionAllocation sa;

	public ItemUnitNode(SessionAllocation sa) {
		this.sa = sa;
	}

	/**
	 * Key used in the WHERE DataID clause of dbUpdate.
	 */
	long id;

	String name;
	String path;

	/**
	 * Local currency given to every premium this node creates; minimum amounts are converted from
	 * the root's currency into it.
	 */
	String baseCurrency;

	boolean isPayment;
	boolean isAutocreate;

	/**
	 * Matched against ItemDefaultPremium.unitType in addMissingPremiums, where a default unit type
	 * of 0 matches any node.
	 */
	int unitType;

	long parentUnitNodeID;
	/**
	 * Followed upward by the aggregation, payment and root lookups, while childUnitList is
	 * followed downward by calculateRecursively.
	 */
	ItemUnitNode parentUnitNode;

	Vector<ItemUnitNode> childUnitList = new Vector<ItemUnitNode>();

	/**
	 * Per-group minimum in the root's currency that replaces the root's minimum for this node;
	 * being non-empty also lets minimums be created on nodes without payment.
	 */
	Hashtable<Integer, Double> premiumTypeMinimumOverride = new Hashtable<Integer, Double>();

	private Vector<ItemUnitNodePremium> premiumList = new Vector<ItemUnitNodePremium>();

	/**
	 * Own local premiums per group, excluding descendants.
	 */
	Hashtable<Integer, PremiumTypeSumItem> premiumGroupSumsPremium = new Hashtable<Integer, PremiumTypeSumItem>();
	/**
	 * Local premiums of any node whose payment node is this one, per group; updateSumLines totals
	 * these.
	 */
	Hashtable<Integer, PremiumTypeSumItem> premiumGroupSumsPayment = new Hashtable<Integer, PremiumTypeSumItem>();
	/**
	 * Own non-local (DIC/DIL) premiums per group.
	 */
	Hashtable<Integer, PremiumTypeSumItem> premiumGroupSumsDICnDIL = new Hashtable<Integer, PremiumTypeSumItem>();

	/* Setup */
	Hashtable<Integer, ItemUnitNodeSetup> setup = new Hashtable<Integer, ItemUnitNodeSetup>();

	/**
	 * When the group has no entry this returns null, and the accessors below dereference it
	 * directly, so a setup must exist first, for example through createMissingSetup.
	 */
	private ItemUnitNodeSetup getSetup(int group) {
		if (group == 2)
			group = 1; // group 2 shares its setup with group 1
		return setup.get(group);
	}

	public boolean doPremium(int IGroup) {
		return getSetup(IGroup).doPremium;
	}

	public boolean doPayment(int IGroup) {
		return getSetup(IGroup).doPayment;
	}

	public boolean doMinimum(int IGroup) {
		return getSetup(IGroup).doMinimum;
	}

	/**
	 * Minimums need doMinimum, and then either payment handling on this node or at least one
	 * minimum override in any group.
	 */
	public boolean shouldCreateMinimum(int IGroup) {

		if (getSetup(IGroup).doMinimum == false)
			return false;
		if (doPayment(IGroup) == true)
			return true;
		if (premiumTypeMinimumOverride.isEmpty() == false)
			return true;

		return false;
	}

	/**
	 * Group 2 is never created on its own because getSetup reads group 1 for it.
	 */
	public void createMissingSetup() {
		ArrayList<Integer> idList = getReportTypeIdList();

		for (int i = 0; i < idList.size(); i++) {
			int typeId = idList.get(i);

			if (setup.containsKey(typeId) == false)
				createSetup(typeId);
		}
	}

	/**
	 * Groups 1 to 4 are always listed, and active groups are appended only above 4, so an active 1
	 * to 4 does not appear twice.
	 */
	private ArrayList<Integer> getIGroupTypeIdList() {
		ArrayList<Integer> list = new ArrayList<Integer>();

		Iterator<Integer> activeTypes = sa.getActiveIGroupHashSet().iterator();
		list.add(1);
		list.add(2);
		list.add(3);
		list.add(4);
		while (activeTypes.hasNext()) {
			int igroup = activeTypes.next();
			if (igroup > 4)
				list.add(igroup);
		}
		return list;
	}

	private ArrayList<Integer> getReportTypeIdList() {
		ArrayList<Integer> list = new ArrayList<Integer>();

		Iterator<Integer> activeTypes = sa.getActiveIGroupHashSet().iterator();

		list.add(1); // PD/BI
		list.add(3); // Liability
		list.add(4); // Marine
		while (activeTypes.hasNext()) {
			int igroup = activeTypes.next();
			if (igroup > 4 && igroup != 2)
				list.add(igroup);
		}

		return list;
	}

	/**
	 * New setups default to premiums if the node autocreates, payments if it is a payment node,
	 * and minimums on, and are inserted into the database right away.
	 */
	private void createSetup(int igroup) {
		ItemUnitNodeSetup ins = new ItemUnitNodeSetup();
		ins.owner = this;
		ins.year = sa.yearContext;
		ins.igroup = igroup;
		ins.doPremium = isAutocreate;
		ins.doPayment = isPayment;
		ins.doMinimum = true;
		setup.put(igroup, ins);

		sa.root.unitnodeSetupInsert(ins);
	}

	/* Premium list */
	public void addPremium(ItemUnitNodePremium i) {
		premiumList.add(i);
	}

	/*
	 * Calculation including premium minimums
	 */

	double OVERRIDERATE = 0;

	/**
	 * Nonzero only while this node is on the recursion stack, which is how calculateRecursively
	 * detects a node reached again through its own descendants.
	 */
	int level = 0;

	private void checkForMinimum() {

		for (int i = 0; i < premiumList.size(); i++) {
			ItemUnitNodePremium p = premiumList.get(i);
			addPremiumToGroupSum(p);

		}

		createMinimumLines();
	}

	/**
	 * Children are processed before checkForMinimum on this node so that their premiums and
	 * minimum lines have already been added to this node's aggregates.
	 */
	public void calculateRecursively(int parentLevel, String path)
			throws Exception {

		if (level > 0)
			throw new Exception("Circular reference found at: " + name);

		/* set level */
		this.path = path;

		level = parentLevel + 1;

		/* go deep */
		int childCount = childUnitList.size();

		for (int i = 0; i < childCount; i++) {

			ItemUnitNode subUnit = childUnitList.get(i);

			/* update path, zero padded so siblings sort in order */
			String digit = "";

			// The width follows the sibling count so that child paths sort as text: with 12
			// children i=0 gives "01" and i=9 gives "10"; with 150 children i=4 gives "005", i=49
			// gives "050" and i=120 gives "121".
			if (childCount < 10) {
				digit = "" + (i + 1);
			} else if (childCount < 100) {

				if (i > 8)
					digit = "" + (i + 1);
				else
					digit = "0" + (i + 1);
			} else {

				if (i > 98)
					digit = "" + (i + 1);
				else if (i > 8)
					digit = "0" + (i + 1);
				else
					digit = "00" + (i + 1);
			}

			String subPath = path + "." + digit;

			subUnit.calculateRecursively(level, subPath);
		}

		checkForMinimum();

		// Resetting lets a later pass visit the node again without a false circular-reference
		// error.
		level = 0;
	}

	/**
	 * The 15 placeholders are filled in this exact order by dbUpdate; any change here must be
	 * matched there.
	 */
	static String sqlUpdate = "UPDATE "
			+ SessionAllocation.tablenameItemnode
			+ " SET "

			/* Attribute */
			+ " PATH=? ,RECENTYEAR=? ,RECENTSUM=? ,RECENTFEE=? ,MASTERSUM=? ,MASTERFEE=? ,RECENTPAYMENT=? "

			/* Aggregates */
			+ " ,RECENTPDBISUM=?, RECENTLIABSUM=?, RECENTMARISUM=? ,RECENTPDBIDIC=? ,RECENTLIABDIC=? ,RECENTMARIDIC=? "

			/* Level summary */
			+ " ,LEVELSUMMARY=? " + " WHERE DataID=?";

	/**
	 * Does nothing for an empty list. RECENTSUM and RECENTFEE are always written as 0. MASTERSUM
	 * and MASTERFEE add gross and fee over groups 1 to 4 plus active higher groups. Within this
	 * class nothing is added to group 2, because addPremiumToGroupSum maps it to 1.
	 */
	public static void dbUpdate(Vector<ItemUnitNode> unitNodesToUpdate,
			SessionAllocation sa, Connection conn) throws Exception {

		if (unitNodesToUpdate.isEmpty() == false) {
			PreparedStatement ps = null;

			try {
				ps = conn.prepareStatement(sqlUpdate);

				for (int i = 0; i < unitNodesToUpdate.size(); i++) {
					ItemUnitNode p = unitNodesToUpdate.get(i);

					// aggregated totals over all types
					double totalSum = 0;
					double totalFee = 0;

					// getAggregatedPremium creates an empty entry for each group it is asked
					// about, so reading here also fills the node's table.
					ArrayList<Integer> idList = p.getIGroupTypeIdList();

					for (int ii = 0; ii < idList.size(); ii++) {
						int typeId = idList.get(ii);
						totalSum = totalSum
								+ p.getAggregatedPremium(typeId).getGrossCC();
						totalFee = totalFee
								+ p.getAggregatedPremium(typeId).getFeeCC();
					}

					int pos = 1;

					ps.setString(pos++, p.path);
					ps.setDouble(pos++, sa.yearContext);
					ps.setDouble(pos++, 0);
					ps.setDouble(pos++, 0);
					ps.setDouble(pos++, fixDouble(totalSum));
					ps.setDouble(pos++, fixDouble(totalFee));
					ps.setDouble(pos++, fixDouble(p.recentPaymentSum));

					ps.setDouble(pos++,
							fixDouble(p.getAggregatedPremium(1).getGrossCC()));
					ps.setDouble(pos++,
							fixDouble(p.getAggregatedPremium(3).getGrossCC()));
					ps.setDouble(pos++,
							fixDouble(p.getAggregatedPremium(4).getGrossCC()));

					ps.setDouble(pos++,
							fixDouble(p.getAggregatedDICnDIL(1).getGrossCC()));
					ps.setDouble(pos++,
							fixDouble(p.getAggregatedDICnDIL(3).getGrossCC()));
					ps.setDouble(pos++,
							fixDouble(p.getAggregatedDICnDIL(4).getGrossCC()));

					ps.setString(pos++, p.getLevelSummary());

					ps.setLong(pos++, p.id);

					ps.execute();
					// Cleared so that no value from the previous node carries over.
					ps.clearParameters();
				}

			} catch (Exception e) {
				throw e;
			} finally {
				DbClose.close(ps);
			}
		}
	}

	/**
	 * Keeps invalid results such as 0/0 out of the numeric columns and the formatted summaries by
	 * turning NaN or infinity into 0.
	 */
	public static double fixDouble(double value) {
		if (Double.isNaN(value))
			return 0;
		else if (Double.isInfinite(value))
			return 0;

		return value;
	}

	/**
	 * Gross total of the payment sums over all groups, recomputed on each updateSumLines and
	 * written as RECENTPAYMENT.
	 */
	double recentPaymentSum = 0;

	/* Update sum lines */
	public void updateSumLines() throws Exception {

		if (sa.debugMode == false) {
			// noop if in debug mode
			recentPaymentSum = 0;

			Enumeration e = premiumGroupSumsPayment.elements();
			while (e.hasMoreElements()) {

				PremiumTypeSumItem pts = (PremiumTypeSumItem) e.nextElement();
				recentPaymentSum = recentPaymentSum + pts.getGrossCC();
			}

			sa.root.unitnodeUpdate(this);
		}
	}

	/* Add default premiums */
	public void addMissingPremiums(Vector<ItemDefaultPremium> defaultPremiumList)
			throws Exception {

		// A default is added only if no premium with the same name exists and its unit type
		// matches or is 0; any positive OVERRIDERATE replaces every default's rate.
		for (int i = 0; i < defaultPremiumList.size(); i++) {
			ItemDefaultPremium dp = defaultPremiumList.elementAt(i);

			double newRate = dp.rate;
			if (OVERRIDERATE > 0)
				newRate = OVERRIDERATE;

			if (hasPremium(dp.name) == false) {
				if (dp.unitType == unitType || dp.unitType == 0) {
					addPremium(dp.name, newRate, dp.feePercentage);
				}
			}
		}
	}

	private boolean hasPremium(String nameToFind) {

		// A null name never matches, and premiums with null names are skipped, so a null default
		// is always treated as missing.
		if (nameToFind == null)
			return false;
		for (int i = 0; i < premiumList.size(); i++) {

			ItemUnitNodePremium premium = premiumList.get(i);
			String premiumName = premium.name;

			if (premiumName != null) {
				if (premiumName.equals(nameToFind)) {
					return true;
				}
			}
		}
		return false;
	}

	/* Add premium */
	private void addPremium(String name, double rate, double fee)
			throws Exception {
		// The database insert runs before the premium is added to premiumList, so a failing insert
		// leaves the list unchanged and the exception reaches the caller.
		ItemUnitNodePremium premium = new ItemUnitNodePremium(this, sa);
		premium.year = sa.yearContext;
		premium.name = name;

		premium.rate = rate;
		premium.feePercent = fee;

		// assume same currency
		premium.currency = baseCurrency;

		premium.setPremiumType(sa.root.premiumTypeList.get(name));
		premium.updatePaymentUnitNode();

		// insert into db
		sa.root.newPremium(premium);

		premiumList.add(premium);
	}

	/* Premium Group sums */
	private PremiumTypeSumItem getPremiumGroupSumPremium(int group) {
		PremiumTypeSumItem pts = premiumGroupSumsPremium.get(group);
		if (pts == null) {
			pts = new PremiumTypeSumItem(this, group);
			premiumGroupSumsPremium.put(group, pts);
		}
		return pts;
	}

	/**
	 * Unlike the other two sum getters, a payment sum item is also registered with the root
	 * through newSumline when it is first created.
	 */
	private PremiumTypeSumItem getPremiumGroupSumPayment(int group) {
		PremiumTypeSumItem pts = premiumGroupSumsPayment.get(group);

		if (pts == null) {
			pts = new PremiumTypeSumItem(this, group);
			premiumGroupSumsPayment.put(group, pts);

			sa.root.newSumline(pts);
		}

		return pts;
	}

	private PremiumTypeSumItem getPremiumGroupSumDICnDIL(int group) {
		PremiumTypeSumItem pts = premiumGroupSumsDICnDIL.get(group);
		if (pts == null) {
			pts = new PremiumTypeSumItem(this, group);
			premiumGroupSumsDICnDIL.put(group, pts);
		}
		return pts;
	}

	/* Aggregate premium */
	double aggregatedTotalSumCC = 0;
	double aggregatedTotalFeeCC = 0;

	Hashtable<Integer, PremiumTypeSumItem> aggregatedPremium = new Hashtable<Integer, PremiumTypeSumItem>();
	Hashtable<Integer, PremiumTypeSumItem> aggregatedDICnDIL = new Hashtable<Integer, PremiumTypeSumItem>();

	private PremiumTypeSumItem getAggregatedPremium(int group) {
		PremiumTypeSumItem pts = aggregatedPremium.get(group);
		if (pts == null) {
			pts = new PremiumTypeSumItem(this, group);
			aggregatedPremium.put(group, pts);
		}

		return pts;
	}

	private PremiumTypeSumItem getAggregatedDICnDIL(int group) {
		PremiumTypeSumItem pts = aggregatedDICnDIL.get(group);
		if (pts == null) {
			pts = new PremiumTypeSumItem(this, group);
			aggregatedDICnDIL.put(group, pts);
		}

		return pts;
	}

	/**
	 * Walks from this node up to the root and adds to each node's aggregate: a premium on a
	 * grandchild adds to three nodes' tables.
	 */
	private void addAggregatedPremium(int group, double net, double gross,
			String currency) {

		ItemUnitNode node = this;

		while (node != null) {

			node.getAggregatedPremium(group)
					.addValue(net, gross, currency, sa);
			node = node.parentUnitNode;
		}
	}

	private void addAggregatedDICnDIL(int group, double net, double gross,
			String currency) {

		ItemUnitNode node = this;

		while (node != null) {
			node.getAggregatedDICnDIL(group).addValue(net, gross, currency, sa);
			node = node.parentUnitNode;
		}
	}

	/* Group sums */
	private void addPremiumToGroupSum(ItemUnitNodePremium p) {

		// Local premiums go to the upward aggregate, this node's own sum and the payment node's
		// payment sum. Other premiums go only to the DIC/DIL aggregate and this node's DIC/DIL
		// sum.
		String name = p.name;
		double net = p.total;
		double gross = p.getPayGross();
		String currency = p.currency;
		PremiumType pt = p.getPremiumType();
		int group = (int) p.getPremiumGroupID();
		if (group == 2)
			group = 1; // hardcode PDBI
		boolean local = pt.isLocal;

		if (local == true) {
			/* payment sum */
			// Payment sums are not aggregated

			// super aggregate
			addAggregatedPremium(group, net, gross, currency);

			// own premiumlist
			getPremiumGroupSumPremium(group).addValue(net, gross, currency, sa);

			// payment unit premiumlist
			p.paymentUnitNode.getPremiumGroupSumPayment(group).addValue(net,
					gross, currency, sa);

		} else {

			// super aggregate
			addAggregatedDICnDIL(group, net, gross, currency);

			// own premiumlist
			getPremiumGroupSumDICnDIL(group).addValue(net, gross, currency, sa);

		}
	}

	/* Bubble to payment item node */
	public ItemUnitNode getFirstPaymentItemUnitNode(int IGroup) {

		// Climbs until a node does payment for the group; if none does, the root is returned.
		// Every node visited must have a setup for the group.
		ItemUnitNode parent = this;
		while (parent.doPayment(IGroup) == false) {
			if (parent.parentUnitNode != null) {
				parent = parent.parentUnitNode;
			} else
				break;
		}
		return parent;
	}

	/* Bubble to root item node */
	public ItemUnitNode getRootItemUnitNode() {

		ItemUnitNode parent = this;
		while (parent.parentUnitNode != null) {
			parent = parent.parentUnitNode;
		}
		return parent;
	}

	/**
	 * Runs after the children, so the aggregated gross includes descendants and any minimum lines
	 * they created. Example: minimum 1000 and aggregate 700 give a 300 line. The line is then
	 * added to the sums, which pushes it to every ancestor before they check their own minimums.
	 */
	private void createMinimumLines() {

		Enumeration<Integer> types = sa.root.premiumTypeMinimum.keys();
		while (types.hasMoreElements()) {
			int group = types.nextElement();

			if (shouldCreateMinimum(group)) {

				double minCC = sa.root.premiumTypeMinimum.get(group);

				boolean hasMinimumOverride = false;
				// With an override, sumCC becomes the larger of the aggregate and this node's own
				// local sum.
				if (premiumTypeMinimumOverride.containsKey(group)) {
					hasMinimumOverride = true;
					minCC = premiumTypeMinimumOverride.get(group);
				}

				if (minCC > 0) {

					PremiumTypeSumItem pts = getAggregatedPremium(group);
					if (pts != null) {

						double sumCC = pts.getGrossCC();

						if (hasMinimumOverride) {
							// Use alt sum
							PremiumTypeSumItem ptsAlt = getPremiumGroupSumPremium(group);
							if (pts != null) {
								sumCC = Math.max(sumCC, ptsAlt.getGrossCC());
							}
						}

						// Check if below min
						if (sumCC < minCC) {

							double diff = minCC - sumCC;
							ItemUnitNodePremium minPremium = createMinimumLine(
									group, diff);

							// Add line
							addPremiumToGroupSum(minPremium);
						}

					}
				}

			}
		}
	}

	private ItemUnitNodePremium createMinimumLine(int group,
			double extraAmountCC) {

		// The shortfall is in the root's currency and is converted into this node's currency. The
		// fee percent is then added on top: a 300 shortfall at rate 1 with a 10 percent fee gives
		// a total of 300 + 0.1 * 300 = 330.
		double extraAmountLC = sa.calcCurrency(extraAmountCC,
				sa.root.baseCurrency, baseCurrency);

		// The fee percent comes from the root's per-group table unless the setup overrides it;
		// getSetup reads group 1 for group 2.
		double feeAdjusted = sa.root.comissionTypeMinimum.get(group);
		if (getSetup(group).doMinimumFeeOverride) {
			feeAdjusted = getSetup(group).minimumFeeOveride;
		}

		double extraIncludingFeeLC = extraAmountLC
				+ (feeAdjusted / 100 * extraAmountLC);

		/* Create */
		String minimumName = "";
		// The premium name is the minimum premium id for the group, and the premium type is looked
		// up by that name.
		minimumName = "" + sa.lookupMinimumPremiumId(group);

		ItemUnitNodePremium premium = new ItemUnitNodePremium(this, sa);
		premium.year = sa.yearContext;
		premium.name = minimumName;
		premium.setPremiumType(sa.root.premiumTypeList.get(minimumName));
		premium.updatePaymentUnitNode();

		premium.rate = 0;
		premium.feePercent = feeAdjusted;

		/* Set premium amount fields */
		premium.extra = extraAmountLC;
		premium.amount = extraAmountLC;
		premium.amountCC = sa.root.getExchangeToCC(extraAmountLC,
				baseCurrency);

		premium.total = extraIncludingFeeLC;
		premium.totalLC = extraIncludingFeeLC;
		premium.totalCC = sa.root.getExchangeToCC(extraIncludingFeeLC,
				baseCurrency);

		premium.currency = baseCurrency;

		// insert into db
		try {
			sa.root.newPremium(premium);
			premiumList.add(premium);

		} catch (Exception e) {
			sa.addText("Error adding minimum premium " + premium.total + " "
					+ premium.currency + " to " + name);
			e.printStackTrace();
		}

		return premium;
	}

	/* Level Summary */
	private String getLevelSummary() {

		// Depth is counted in path segments: "1" or "1.2" gives the premium overview, and "1.2.3"
		// or deeper gives the insured values. A node whose path was never set gets an empty
		// summary.
		if (path == null)
			return "";

		int level = path.split("\\.").length;

		if (level < 3)
			return getLevelSummaryPremiumOverview();
		else if (level > 2)
			return getLevelSummaryInsuredValues();

		return "";
	}

	/* Insured values */
	private String getLevelSummaryInsuredValues() {

		// Indexed directly by iGroup, so groups 0 to 4 fit. Any exception, such as a missing
		// premium type or a group outside that range, is swallowed, and that premium is left out.
		// Amounts are rounded per premium before summing, and only groups 1 and 2 are shown, as PD
		// and BI.
		double[] typeValueSum = new double[] { 0, 0, 0, 0, 0 };

		for (int i = 0; i < premiumList.size(); i++) {
			ItemUnitNodePremium p = premiumList.get(i);

			try {
				PremiumType pt = p.getPremiumType();
				if (pt.name.contains("DIC/DIL") == false) {

					// Skip DIC/DIL premiums
					int group = pt.iGroup;
					typeValueSum[group] = typeValueSum[group]
							+ Math.round(p.amountCC);
				}
			} catch (Exception e) {
			}
		}

		StringBuilder s = new StringBuilder("");

		s.append("<table>")
				.append("<tr><th>").append("Insured values").append("</th><th>")
				.append("PD").append("</th><th>").append("BI")
				.append("</th></tr>").append("<tr><td>")
				.append("Sum value (CC)").append("</td><td>")
				.append(fix(typeValueSum[1])).append("</td><td>")
				.append(fix(typeValueSum[2])).append("</td></tr>")
				.append("</table>");

		return s.toString();
	}

	/* Premium Overview */
	private String getLevelSummaryPremiumOverview() {

		// Uses the upward aggregates, so at shallow levels each column already includes all
		// descendants.
		PremiumTypeSumItem pdbi = getAggregatedPremium(1);
		PremiumTypeSumItem lia = getAggregatedPremium(3);
		PremiumTypeSumItem mar = getAggregatedPremium(4);

		StringBuilder s = new StringBuilder("");

		s.append("<table>")

				.append("<tr><th>").append("Premium overview")
				.append("</th><th>").append("PD/BI").append("</th><th>")
				.append("Liability").append("</th><th>").append("Marine")
				.append("</th></tr>").append("<tr><td>")
				.append("Net Primary premium (CC)").append("</td><td>")
				.append(fix(pdbi.getGrossCC())).append("</td><td>")
				.append(fix(lia.getGrossCC())).append("</td><td>")
				.append(fix(mar.getGrossCC())).append("</td></tr>")
				.append("<tr><td>").append("Comission (CC)")
				.append("</td><td>").append(fix(pdbi.getFeeCC()))
				.append("</td><td>").append(fix(lia.getFeeCC()))
				.append("</td><td>").append(fix(mar.getFeeCC()))
				.append("</td></tr>").append("</table>");

		return s.toString();
	}

	/* Aggregated premium */
	private String getLevelSummaryAggregated() {
		return getLevelSummaryAggregated(this);
	}

	/**
	 * Uses the same aggregates as the overview, with the DIC/DIL aggregates for groups 1, 3 and 4
	 * in the second row.
	 */
	private static String getLevelSummaryAggregated(ItemUnitNode p) {

		StringBuilder s = new StringBuilder("");

		s.append("<table>")
				.append("<tr><th>")
				.append("Aggregated")
				.append("</th><th>")
				.append("PD/BI")
				.append("</th><th>")
				.append("Liability")
				.append("</th><th>")
				.append("Marine")
				.append("</th></tr>")
				.append("<tr><td>").append("Net Primary (CC)").append("</td><td>")
				.append(fix(p.getAggregatedPremium(3).getGrossCC()))
				.append("</td><td>")
				.append(fix(p.getAggregatedPremium(3).getGrossCC()))
				.append("</td><td>")
				.append(fix(p.getAggregatedPremium(4).getGrossCC()))
				.append("</td></tr>")
				.append("<tr><td>")
				.append("Net DIC/DIL (CC)")
				.append("</td><td>")
				.append(fix(p.getAggregatedDICnDIL(1).getGrossCC()))
				.append("</td><td>")
				.append(fix(p.getAggregatedDICnDIL(3).getGrossCC()))
				.append("</td><td>")
				.append(fix(p.getAggregatedDICnDIL(4).getGrossCC()))
				.append("</td></tr>")
				.append("</table>");

		return s.toString();
	}

	private double getLevelSummaryTotalNet() {
		return getLevelSummaryTotalNet(this);
	}

	/**
	 * Gross over groups 1 to 4, including group 2, which this class leaves empty.
	 */
	private static double getLevelSummaryTotalNet(ItemUnitNode p) {
		return p.getAggregatedPremium(1).getGrossCC()
				+ p.getAggregatedPremium(2).getGrossCC()
				+ p.getAggregatedPremium(3).getGrossCC()
				+ p.getAggregatedPremium(4).getGrossCC();
	}

	private double getLevelSummaryTotalFee() {
		return getLevelSummaryTotalFee(this);
	}

	private static double getLevelSummaryTotalFee(ItemUnitNode p) {
		return p.getAggregatedPremium(1).getFeeCC()
				+ p.getAggregatedPremium(2).getFeeCC()
				+ p.getAggregatedPremium(3).getFeeCC()
				+ p.getAggregatedPremium(4).getFeeCC();
	}

	/**
	 * Sanitises the value with fixDouble first, so NaN or infinity is shown as 0, then formats it
	 * with two decimals.
	 */
	private static String fix(double n) {
		n = ItemUnitNode.fixDouble(n);
		return FormatNumber.formatDecimal("" + n, 2, true, true);
	}
}
