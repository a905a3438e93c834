/*
 * Holds one client function's licence state, parsed from a sub-message's FnId, IsLic and LicOK
 * values, and LicencedFunctions lists the known function ids. The string setters do the parsing: a
 * non-numeric id becomes -1, and a flag is true only for "Y", ignoring case and surrounding
 * spaces. isFunctionValid lets through unlicensed functions and licensed functions whose licence
 * is OK. equals and hashCode compare all three fields.
 */
package com.peltalor.stas;

public class ClientFunction {

	private static final int HASH_CONSTANT = 31;

	public enum LicencedFunctions {
		BROKERINTERVENTION(1),
		CHARTING(2),
		EXCELINTEGRATION(3),
		OPTIONS(4),
		PRISM(5),
		BROKERDESKFIELDS(6),
		BUYINGPOWER(1000),
        ORM(1001),
        DOM(1002),
        POSTTRADEAMEND(1003),
        COREINACTIVEORDERS(1004);

		private int functionId;

		private LicencedFunctions(int functionId) {
			this.functionId = functionId;
		}

		public int getFunctionId() {
			return functionId;
		}
	}

	private int functionId;
	private boolean isLicenced;
	private boolean isLicenceOk;

	public ClientFunction(SubMessage sub) {
        StasMessage subMessage = sub.getMessage();
        setFunctionId(subMessage.getValue("FnId"));
        setLicenced(subMessage.getValue("IsLic"));
        setLicenceOk(subMessage.getValue("LicOK"));
	}

	public boolean isLicenced() {
		return isLicenced;
	}

	public void setLicenced(boolean licenced) {
		isLicenced = licenced;
	}

	public boolean isLicenceOk() {
		return isLicenceOk;
	}

	public void setLicenceOk(boolean licenceOk) {
		isLicenceOk = licenceOk;
	}

	public int getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		try {
			this.functionId = Integer.parseInt(functionId);
		} catch (NumberFormatException ne) {
			this.functionId = -1;
		}
	}

	public void setLicenced(String licence) {
		isLicenced = getBooleanValue(licence);
	}

	public void setFunctionId(int functionId) {
		this.functionId = functionId;
	}

	public void setLicenceOk(String licenceOk) {
		isLicenceOk = getBooleanValue(licenceOk);
	}

	private boolean getBooleanValue(String value) {
		// For example, " y " gives true, while "N", "" or null gives false.
		return value != null && value.trim().equalsIgnoreCase("Y");
	}

	public boolean isFunctionValid() {
		// Not licenced gives true; licenced and OK gives true; licenced but not OK gives false.
		return !isLicenced() || (isLicenced() && isLicenceOk());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ClientFunction that = (ClientFunction) o;

		if (functionId != that.functionId) return false;
		if (isLicenceOk != that.isLicenceOk) return false;
		if (isLicenced != that.isLicenced) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Example: id 4, licenced, not OK gives 4*31+1 = 125, then 125*31+0 = 3875.
		int result = functionId;
		result = HASH_CONSTANT * result + (isLicenced ? 1 : 0);
		result = HASH_CONSTANT * result + (isLicenceOk ? 1 : 0);
		return result;
	}
}
