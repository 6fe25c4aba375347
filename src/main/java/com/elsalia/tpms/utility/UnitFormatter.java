/*
 * Formats pressure and temperature for display in the unit chosen on the car element. Pressure is
 * taken as kPa and scaled by a fixed factor for codes 2 to 4. Temperature is taken as °C and
 * converted to °F for code 2. Rounding is half-up through BigDecimal, and an unknown unit code
 * returns the raw value as text.
 */
package com.elsalia.tpms.utility;

import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import java.math.BigDecimal;

public class UnitFormatter {

	public UnitFormatter() {

	}

	/**
	 * PointCount is the number of decimals kept; unit 2 with 220 gives 220 × 0.145038 = 31.908,
	 * rounded to 31.9, shown as "31.9 psi".
	 */
	public static String formatPressure(int PointCount, CarElementDO carElementDO,
			float value) {
		String result = "";
		switch (carElementDO.TirePressureUnit) {
		case 1:
			// new BigDecimal(float) keeps the float's exact binary value, so half-up rounding acts
			// on that value, not on a decimal literal.
			result = String.valueOf(new BigDecimal(value).setScale(PointCount,
					BigDecimal.ROUND_HALF_UP).floatValue())
					+ " kPa";
			break;
		case 2:
			result = String.valueOf(new BigDecimal(value * 0.145038f).setScale(PointCount,
					BigDecimal.ROUND_HALF_UP).floatValue())
					+ " psi";
			break;
		case 3:
			result = String.valueOf(new BigDecimal(value * 0.01f).setScale(PointCount,
					BigDecimal.ROUND_HALF_UP).floatValue())
					+ " Bar";
			break;
		case 4:
			result = String.valueOf(new BigDecimal(value * 0.0102f).setScale(PointCount,
					BigDecimal.ROUND_HALF_UP).floatValue())
					+ " Kg/cm\u00b2";
			break;
		default:
			result = String.valueOf(value);
			break;
		}

		return result;
	}

	/**
	 * Returns an empty string for unit codes outside 1 to 4.
	 */
	public static String getPressureUnitSymbol(CarElementDO carElementDO) {
		String pressureUnitSymbol = "";
		switch (carElementDO.TirePressureUnit) {
		case 1:
			pressureUnitSymbol = "kPa";
			break;
		case 2:
			pressureUnitSymbol = "psi";
			break;
		case 3:
			pressureUnitSymbol = "Bar";
			break;
		case 4:
			pressureUnitSymbol = "Kg/cm\u00b2";
			break;
		}

		return pressureUnitSymbol;
	}

	public static String formatTemperature(CarElementDO carElementDO, float value) {
		String result = "";
		switch (carElementDO.TemperatureUnit) {
		case 1:
			result = String.valueOf(new BigDecimal(value).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue())
					+ " \u02daC";
			break;
		case 2:
			// Rounded to a whole degree: 30 gives 30 × 9/5 + 32 = 86.
			result = String.valueOf(new BigDecimal(value * 9.0f / 5.0f + 32.0f).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue())
					+ " \u02daF";
			break;
		default:
			result = String.valueOf(value);
			break;
		}

		return result;
	}

	/**
	 * Uses the same factors as formatPressure but always keeps one decimal and adds no unit; unit
	 * 3 with 250 gives "2.5".
	 */
	public static String formatPressureValue(CarElementDO carElementDO, float value){
		BigDecimal pressure = new BigDecimal(0);
		switch (carElementDO.TirePressureUnit) {
			case 1:
				pressure = new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP);
				break;
			case 2:
				pressure = new BigDecimal(value * 0.145038f).setScale(1, BigDecimal.ROUND_HALF_UP);
				break;
			case 3:
				pressure = new BigDecimal(value * 0.01f).setScale(1, BigDecimal.ROUND_HALF_UP);
				break;
			case 4:
				pressure = new BigDecimal(value * 0.0102f).setScale(1, BigDecimal.ROUND_HALF_UP);
				break;
			default:
				return String.valueOf(value);
		}

		return String.valueOf(pressure.floatValue());
	}
}
