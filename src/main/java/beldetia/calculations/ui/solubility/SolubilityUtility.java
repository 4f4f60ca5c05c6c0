package beldetia.calculations.ui.solubility;

import beldetia.calculations.ui.solubility.result.SolubilityResult;

import com.beldetia.calculations.solubility.SolubilityUnit;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.DataSourceFactory;
import com.beldetia.chart.dataset.Interval;

import java.text.DecimalFormat;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Shared formatting and chart/table model helpers; the formatter is static and shared by every
 * caller.
 */
public class SolubilityUtility {

	/**
	 * Format factor
	 */
	public static DecimalFormat formatter = new DecimalFormat("#,##0.00");

	/**
	 * Set the number format for a given decimal places
	 * @param decimals The decimal places
	 */
	public static void setFormatter(int decimals){
		// Builds a pattern such as "#,##0.000" for 3 decimals, or "#,##0" for 0 or for negative
		// values.
		StringBuilder buider = new StringBuilder("#,##0");
		if( decimals > 0) {
			buider.append(".");
		}

		for(int i = 0; i < decimals; i++) {
			buider.append("0");
		}

		// Replaces a shared static field, so it changes formatting for every later caller.
		formatter = new DecimalFormat(buider.toString());

	}

	/**
	 * Creates a data source from the result of the query
	 *
	 * @param result Result of a solubility query
	 * @return DataSource for a chart object
	 */
	public static DataSource<String> createSource(SolubilityResult result){

		// Each row is expected as {pH, logS}; only columns 0 and 1 are read.
		double[][] solubilities = result.getSolubilities();

		double[] locations = new double[solubilities.length];
		double[] values = new double[solubilities.length];

		for(int i = 0; i < solubilities.length; i++) {
			locations[i] = solubilities[i][0];
			values[i] = solubilities[i][1];
		}

		DataSource<String> source = DataSourceFactory.createSource(locations, values, DataSet.ValueType.LINE);
		// Pads the y range by a tenth of its span on each side. For example, a span from -4 to -2
		// becomes -4.2 to -1.8.
		double shift = (source.getRange().getMax() - source.getRange().getMin())/10;
		// A flat curve has a zero span, so a fixed 0.1 pad keeps the range from being empty.
		if(Math.abs(shift) < 1e-6) {
			shift = 0.1;
		}
		source.setRange(new Interval<Double>(source.getRange().getMin() - shift, source.getRange().getMax() + shift));

		return source;
	}


	/**
	 * Creates a table model from the result of a query
	 *
	 * @param result Result of a solubility query
	 * @param type   The solubility unit
	 * @return Table model that can be presented
	 */
	public static TableModel createModel(SolubilityResult result, SolubilityUnit type){

		// The table has one row per solubility point and two columns, so every row must have at
		// least two values.
		DefaultTableModel model = new DefaultTableModel(new Object[]{"pH", "logS("+type.toString()+")"}, result.getSolubilities().length);

		for(int i = 0; i < model.getRowCount(); i++)								{
			for(int j = 0; j < model.getColumnCount(); j++) {
				// Both pH and logS are stored as formatted strings with the current shared decimal
				// setting.
				model.setValueAt(formatter.format(result.getSolubilities()[i][j]), i, j);
			}
		}

		return model;
	}
}
