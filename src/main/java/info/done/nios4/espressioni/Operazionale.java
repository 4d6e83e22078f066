package info.done.nios4.espressioni;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.udojava.evalex.Expression;

import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.lang.reflect.Array;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Evaluates a numeric formula after substituting variable tokens ([local], {parent}, $constant)
 * and resolving IF, SUM, ROO, DAYS and HOURS. Any unresolvable token or function makes the result
 * null.
 */
public class Operazionale {

	// pubblici
	public static final String K_LOCAL = "local";
	public static final String K_PARENT = "parent";
	public static final String K_CONSTANT = "constant";

	// private
	private String expression = "";

	private String originalExpression = "";
	private DataSource dataSource = null;
	private Map<String, Object> constants = null;
	private Set<String> invalidatingVariables = null;

	public interface DataSource {
		Object valueForVariable(final String variable);
	}

	private Operazionale() {
		this.constants = new HashMap<String, Object>();
		this.invalidatingVariables = new HashSet<String>();
	}

	public static Operazionale build(String expression, final Map<String, Object> constants, final DataSource dataSource) {

		Operazionale operazionale = new Operazionale();
		operazionale.dataSource = dataSource;
		if (constants != null) {
			operazionale.constants.putAll(constants);
		}

		// All spaces are stripped, so "1 000" becomes "1000"; a null expression becomes "".
		operazionale.expression = StringUtils.defaultIfEmpty(expression, "").replace(" ", "");
		operazionale.replacePercents();
		// Percents are rewritten once here; resolvedExpression restarts from this text on every
		// call.
		operazionale.originalExpression = operazionale.expression;

		return operazionale;
	}

	public Number computeResult() {
		Number number = null;

		if (StringUtils.isBlank(resolvedExpression())) {
			return null;
		}

		if (!StringUtils.isBlank(expression)) {
			try {
				// Evaluation failures are logged and give null rather than throwing.
				Expression testExp = new Expression(expression, MathContext.DECIMAL64);
				double adouble = testExp.eval().doubleValue();
				number = new Double(adouble);
			} catch (Exception e) {
				Timber.e(e);
				number = null;
			}
		}

		return number;
	}

	/**
	 * risoluzione di una espressione completamente espansa
	 * 
	 * @return l'espressione espansa o null in caso di errore
	 */
	public String resolvedExpression() {

		// sostituzione variabili e funzioni

		this.expression = this.originalExpression;

		// Starting again from originalExpression keeps repeated calls from working on already
		// substituted text. Variables are replaced before functions, so function arguments hold
		// only numbers, commas and operators.
		try {
			if (!replaceVariablesAndConstants() || !resolveFunctions()) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this.expression;
	}

	private static String formatNumberForExpression(final Number number) {
		if (number == null) {
			return null;
		}
		// Long and Integer print as plain integers; any other Number goes through double.
		if (!(number instanceof Long) && !(number instanceof Integer)) {
			double valueDouble = number.doubleValue();
			// eliminate not necessary trailing zeros if value to print
			// is less than ten milions
			if (valueDouble > 9999999) {
				// Double.toString switches to exponent form from 10^7 (1.0E7), so large values use
				// fixed notation: 12345678.5 gives "12345678.500000". Locale.US keeps '.' as the
				// decimal separator.
				return String.format(Locale.US, "%.6f", valueDouble);
			} else {
				// Smaller values keep Double.toString's shortest form, e.g. 2.5 gives "2.5".
				return String.format(Locale.US, "%s", valueDouble);
			}
		}
		return String.format(Locale.US, "%d", number.longValue());
	}

	/**
	 * sostituzione delle percentuali
	 */
	private void replacePercents() {
		Pattern p = Pattern.compile("([0123456789.*]*)%");
		Matcher m = p.matcher(this.expression);
		this.expression = m.replaceAll("$1/100");
	}

	/**
	 * sostituzione variabili e costanti
	 * 
	 * @return true se si è ottenuta l'espansione completa
	 */
	private boolean replaceVariablesAndConstants() {
		this.expression = stringByReplacingVariablesAndConstantsInString(this.expression);
		return StringUtils.isNotBlank(this.expression);
	}

	/**
	 * sostituzioni funzioni
	 * 
	 * @return true se si sono sostituite tutte le funzioni
	 */
	private boolean resolveFunctions() {

		String resolvedValue = "";
		String workExpression = this.expression;
		int cursor = 0;

		// Only letters directly followed by '(' count as a call; a bare '(' is left for the
		// evaluator.
		Pattern p1 = Pattern.compile("[a-zA-Z]+\\(");
		Matcher m1 = p1.matcher(workExpression);
		// Example: in "SUM(1,ROO(3.14159))+1", SUM resolves its argument in a nested instance (ROO
		// gives 3.14, the sum 4.14) and moves cursor past its ')'. The ROO match then starts
		// before cursor and is skipped, leaving "4.14+1".
		while (m1.find()) {
			Number result = null;
			// le funzioni annidate in un argomento già risolto vengono saltate
			if (m1.start() >= cursor) {
				// Stringa del tipo "pippo(", calcolo la posizione della
				// parentesi
				String match = m1.group();
				int posiRound = match.indexOf("(");
				String func = match.substring(0, posiRound);

				// Ricerca della parentesi di chiusura
				int leftIdx = posiRound + m1.start();
				// Scanning starts on the '(' itself, so depth is 1 after the first character and
				// the loop stops just past the matching ')'.
				int aperte = 0;
				int idx = leftIdx;
				do {
					char aChar = workExpression.charAt(idx);
					switch (aChar) {
					case '(':
						aperte++;
						break;
					case ')':
						aperte--;
						break;
					}
					idx++;
				} while (idx < workExpression.length() && aperte > 0);

				// An unclosed call leaves aperte above zero and result null, which fails the whole
				// resolution; an unknown function name does the same.
				if (aperte == 0) {
					// calcolo l'argomento della funzione tra parentesi
					leftIdx++;
					String arg = workExpression.substring(leftIdx, idx - 1);
					if (func.equalsIgnoreCase("IF")) {
						result = functionIF(arg);
					} else if (func.equalsIgnoreCase("SUM")) {
						result = functionSUM(arg);
					} else if (func.equalsIgnoreCase("ROO")) {
						result = functionROO(arg);
					} else if (func.equalsIgnoreCase("DAYS")) {
						result = functionDAYS(arg);
					} else if (func.equalsIgnoreCase("HOURS")) {
						result = functionHOURS(arg);
					}
				}

				if (result != null) {

					resolvedValue += workExpression.substring(cursor, m1.start());
					resolvedValue += formatNumberForExpression(result);

					// idx is already one past the closing ')'.
					cursor = idx;
				} else {
					return false;
				}
			}

		}

		if (cursor < workExpression.length()) {
			resolvedValue += workExpression.substring(cursor);
		}

		this.expression = resolvedValue;
		return true;
	}

	/**
	 * sostituzione di variabili/costanti presenti in una stringa
	 * 
	 * @param aString
	 *            la stringa da elaborare e nella quale effettuare la
	 *            sostituzione dei campi
	 * @return la stringa elaborata o null se una variabile non è risolvibile
	 */
	private String stringByReplacingVariablesAndConstantsInString(final String aString) {
		String resolvedValue = "";

		// Tokens start with '$', '[' or '{' followed by letters, digits, '_', '.' or '#', e.g.
		// "[qta]", "{prezzo}", "$iva". Constants and the data source are keyed by the whole token,
		// marks included.
		Pattern p1 = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
		Matcher m1 = p1.matcher(aString);
		int cursor = 0;
		int idx = 0;
		while (m1.find()) {
			idx = 0;
			String match = m1.group();
			Number number = null;
			String stringValue = null;

			// A token already in invalidatingVariables gets no value, so the whole expansion
			// returns null.
			boolean isAlreadyEvaluatingThisVariable = this.invalidatingVariables.contains(match);

			if (!isAlreadyEvaluatingThisVariable) {

				Object value = this.constants.get(match);

				// Se non esiste una costante definita, cerco se esiste un campo con quel nome
				if (value == null && this.dataSource != null) {
					value = this.dataSource.valueForVariable(match);

					// Only '$' tokens read from the data source are converted: a decimal comma
					// becomes a dot ("3,5" to "3.5") before objToDouble.
					if (match.startsWith("$")) {
						if (value != null && value instanceof String) {
							String strvalue = (String) value;
							strvalue = StringUtils.replace(strvalue, ",", ".");
							value = strvalue;
						}
						value = SynconeCampo.objToDouble(value);
					}
				}

				// A string value is itself a formula, evaluated by a nested instance sharing
				// constants and data source.
				if (value instanceof String) {
					Operazionale nestedOperazionale = Operazionale.build((String) value, this.constants, this.dataSource);
					nestedOperazionale.invalidatingVariables.addAll(this.invalidatingVariables);
					nestedOperazionale.invalidatingVariables.add(match);

					number = nestedOperazionale.computeResult();
				} else if (value instanceof Number) {
					number = (Number) value;
				} else if (value instanceof Boolean) {
					number = ((Boolean) value).booleanValue() ? new Long(1) : new Long(0);
				} else if (value != null && value.getClass().isArray()) {
					List<Object> list = new ArrayList<Object>();
					for (int i = 0, len = Array.getLength(value); i < len; i++) {
						list.add(Array.get(value, i));
					}
					stringValue = StringUtils.join(list.toArray(), ",");
				}

			}

			if (number != null) {
				resolvedValue += aString.substring(cursor, m1.start());
				resolvedValue += formatNumberForExpression(number);

				idx = m1.end();
				cursor = idx;
			} else if (stringValue != null) {
				resolvedValue += aString.substring(cursor, m1.start());
				resolvedValue += stringValue;

				idx = m1.end();
				cursor = idx;
			} else {
				// A token yielding neither a number nor a joined array aborts the whole
				// substitution.
				return null;
			}

		}

		// With no matches idx is 0 and the input is copied unchanged.
		if (idx < aString.length()) {
			resolvedValue += aString.substring(idx);
		}

		return resolvedValue;
	}

	// ######################## FUNZIONI ########################

	private Number functionSUM(final String stringToCheck) {
		Number value = 0.0;

		Operazionale nestedOperazionale = Operazionale.build(stringToCheck, this.constants, this.dataSource);
		String expression = nestedOperazionale.resolvedExpression();

		// An empty argument sums to 0.0; an evaluation error gives null, which fails the enclosing
		// call.
		if (StringUtils.isBlank(expression)) {
			return 0.0;
		}

		try {
			// Commas become '+', so "1,2.5" sums to 3.5. DECIMAL32 keeps 7 significant digits.
			Expression testExp = new Expression(expression.replace(",", "+"), MathContext.DECIMAL32);
			value = testExp.eval().doubleValue();
		} catch (Exception e) {
			Timber.e(e);
			value = null;
		}

		return value;
	}

	private Number functionROO(final String stringToCheck) {
		Number value = null;

		Operazionale nestedOperazionale = Operazionale.build(stringToCheck, this.constants, this.dataSource);
		String expression = nestedOperazionale.resolvedExpression();

		if (StringUtils.isBlank(expression)) {
			return null;
		}

		try {
			Expression testExp = new Expression(expression, MathContext.DECIMAL32);
			// Rounds to two decimals: 3.14159 becomes 314.159, rounded 314, result 3.14.
			double adouble = testExp.eval().doubleValue() * 100.0;
			adouble = Math.round(adouble);
			adouble = adouble / 100;
			value = adouble;
		} catch (Exception e) {
			Timber.e(e);
			value = null;
		}

		return value;
	}

	private Number functionIF(final String stringToCheck) {
		Number value = null;

		// The argument is resolved before splitting, so calls inside the branches are already
		// numbers and add no '?' or ':' of their own.
		Operazionale nestedOperazionale = Operazionale.build(stringToCheck, this.constants, this.dataSource);
		String expression = nestedOperazionale.resolvedExpression();

		if (StringUtils.isBlank(expression)) {
			return null;
		}

		// The argument must have the form "condition?then:else", with exactly one part on each
		// side of '?' and of ':'.
		String[] parti = StringUtils.split(expression, "?");
		if (parti.length != 2) {
			return null;
		}
		String resto = parti[1];
		String[] parti2 = StringUtils.split(resto, ":");
		if (parti2.length != 2) {
			return null;
		}

		String stringaTest = parti[0];
		nestedOperazionale = Operazionale.build(stringaTest, this.constants, this.dataSource);
		String testo = nestedOperazionale.resolvedExpression();
		if (StringUtils.isBlank(testo)) {
			return null;
		}

		try {
			Expression testExp = new Expression(stringaTest, MathContext.DECIMAL64);
			double adouble = testExp.eval().doubleValue();
			// Any magnitude above 0.000001 counts as true; values closer to zero pick the else
			// branch.
			if (Math.abs(adouble) > 0.000001) {
				nestedOperazionale = Operazionale.build(parti2[0], this.constants, this.dataSource);
				value = nestedOperazionale.computeResult();
			} else {
				nestedOperazionale = Operazionale.build(parti2[1], this.constants, this.dataSource);
				value = nestedOperazionale.computeResult();
			}
		} catch (Exception e) {
			Timber.e(e);
			value = null;
		}

		return value;
	}

	private Number functionDAYS(final String stringToCheck) {
		return functionDateInterval(stringToCheck, TimeUnit.DAYS);
	}

	private Number functionHOURS(final String stringToCheck) {
		return functionDateInterval(stringToCheck, TimeUnit.HOURS);
	}

	private Number functionDateInterval(final String stringToCheck, final TimeUnit outputUnit) {
		Number value = null;

		Operazionale nestedOperazionale = Operazionale.build(stringToCheck, this.constants, this.dataSource);
		String expression = nestedOperazionale.resolvedExpression();

		if (StringUtils.isBlank(expression)) {
			return null;
		}

		// The argument has the form "tid0:tid1"; each side is parsed as a number and truncated to
		// long.
		String[] times = StringUtils.split(expression, ":");
		if (times.length != 2) {
			return null;
		}

		long date0, date1;
		try {
			date0 = Double.valueOf(times[0]).longValue();
			date1 = Double.valueOf(times[1]).longValue();
		} catch (NumberFormatException e) {
			return null;
		}

		// A zero on either side gives 0.0 instead of an interval.
		if (date1 == 0 || date0 == 0) {
			return 0.0;
		}

		Date firstDate = SynconeUtils.getDateFromTid(date0);
		Date secondDate = SynconeUtils.getDateFromTid(date1);

		long firstMillis = firstDate.getTime();
		long secondMillis = secondDate.getTime();

		// First minus second, so the result is positive when the first date is later.
		double interval = firstMillis - secondMillis;

		return convertTimeUnit(interval, TimeUnit.MILLISECONDS, outputUnit);
	}

	private static double convertTimeUnit(final double value, final TimeUnit from, final TimeUnit to) {
		// Works in double instead of TimeUnit.convert, which would truncate: 129600000 ms to DAYS
		// is 129600000 / 86400000 = 1.5. The check relies on TimeUnit ordinals growing from
		// NANOSECONDS to DAYS.
		if (from.ordinal() < to.ordinal()) {
			return value / from.convert(1, to);
		}
		return value * to.convert(1, from);
	}

	// ############### METODI DI UTILITY ###############

	/**
	 * Restituisce tutte le chiavi delle variabili/costanti dell'espressione
	 * passata come argomento
	 * 
	 * @param theExpression
	 *            l'espressione/stringa da esaminare
	 * @return un insieme con tutte le chiavi delle variabili
	 */
	public static Set<String> variablesInExpression(final String theExpression) {

		// Tokens keep their marks: "[qta]*$iva" gives {"[qta]", "$iva"}. Null input gives an empty
		// set.
		Set<String> variables = new HashSet<String>();

		if (theExpression != null) {
			Pattern p1 = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
			Matcher m1 = p1.matcher(theExpression);
			while (m1.find()) {
				String match = m1.group();
				variables.add(match);
			}
		}
		
		return variables;
	}

	/**
	 * Restituisce tutti i nomi dei campi (le parti interne, senza porre
	 * attenzione al tipo di variabile) presenti in un'espressione
	 * 
	 * @param theExpression
	 *            l'espressione/stringa da esaminare
	 * @return un dizionario con chiavi 'K_LOCAL/K_PARENT/K_CONSTANT'
	 *         e come valore l'insieme dei nomi di tutti i campi di quel tipo
	 *         presenti nella stringa
	 * 
	 * I tipi utilizzati sono:
	 * 
	 * K_LOCAL ([XYZ]): il campo si trova nella tabella attuale K_PARENT
	 * ({XYZ}): il campo si trova nella tabella padre del form attuale
	 * K_CONSTANT ($XYZ): il campo e' una costante definita
	 */
	public static Map<String, Set<String>> expressionFieldsNames(final String theExpression) {

		Set<String> localNames = new HashSet<String>();
		Set<String> parentNames = new HashSet<String>();
		Set<String> constantNames = new HashSet<String>();

		if (theExpression != null) {
			Pattern p1 = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
			Matcher m1 = p1.matcher(theExpression);
			while (m1.find()) {
				String match = m1.group();

				char firstChar = match.charAt(0);
				switch (firstChar) {
				case '[':
					// local
					localNames.add(match.substring(1, match.length() - 1));
					break;
				case '{':
					// parent
					parentNames.add(match.substring(1, match.length() - 1));
					break;
				case '$':
					// constant
					constantNames.add(match.substring(1));
					break;
				default:
					break;
				}

			}
		}

		Map<String, Set<String>> retval = new HashMap<String, Set<String>>();
		retval.put(K_LOCAL, localNames);
		retval.put(K_PARENT, parentNames);
		retval.put(K_CONSTANT, constantNames);

		return retval;
	}

	/**
	 * Rimpiazza variabili/costanti in una stringa con valori appropriati
	 * rispetto a tipi di dati e descrizioni date dai nomi del tipo di una
	 * variabile
	 */
	public static String stringByReplacingVariableDescription(final Context context, final String aString, final ContentValues values, final DataSource dataSource,
			final Map<String, Map<String, Object>> fieldNamesAndDescriptors) {
		return stringByReplacingVariableDescription(context, aString, values, dataSource, fieldNamesAndDescriptors, false);
	}

	/**
	 * Rimpiazza variabili/costanti in una stringa con valori appropriati
	 * rispetto a tipi di dati e descrizioni date dai nomi del tipo di una
	 * variabile
	 * 
	 * @param sqlSafe
	 *            se true i valori inseriti vengono escapati per SQL
	 */
	public static String stringByReplacingVariableDescription(final Context context, final String aString, final ContentValues values, final DataSource dataSource,
			final Map<String, Map<String, Object>> fieldNamesAndDescriptors, final boolean sqlSafe) {
		// Null input yields "" rather than null.
		if (aString == null) {
			return "";
		}

		// Keys of values without a leading mark are taken as local fields and stored as "[key]";
		// an empty key would throw on charAt(0).
		Map<String, Object> argsCache = null;
		if (values != null) {
			argsCache = new HashMap<String, Object>(values.size());
			for (String key : values.keySet()) {
				Object value = values.get(key);
				char separator = key.charAt(0);
				if (separator != '$' && separator != '[' && separator != '{') {
					// This is a local field; so it gets rewritten surrounded
					// with square brackets.
					argsCache.put("[" + key + "]", value);
				} else {
					argsCache.put(key, value);
				}
			}
		}

		StringBuilder resolvedString = new StringBuilder("");
		Pattern p1 = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
		Matcher m1 = p1.matcher(aString);
		int idx = 0;
		while (m1.find()) {
			String match = m1.group();

			Object value = null;
			if (argsCache != null) {
				value = argsCache.get(match);
			}

			if (value == null && dataSource != null) {
				value = dataSource.valueForVariable(match);
			}

			// Unlike evaluation, an unresolved token becomes an empty string instead of failing.
			if (value == null) {
				value = "";
			}

			resolvedString.append(aString.substring(idx, m1.start()));

			if (fieldNamesAndDescriptors == null) {
				if (sqlSafe) {
					// sqlEscapeString wraps the value in single quotes and doubles inner quotes,
					// producing an SQL literal.
					value = DatabaseUtils.sqlEscapeString(String.valueOf(value));
				}
				resolvedString.append(value);
			} else {

				String variable = variableByRemovingMarksFromString(match);
				// Descriptors are keyed by bare name, so "[x]", "{x}" and "$x" share one.
				Map<String, Object> fieldDescriptor = fieldNamesAndDescriptors.get(variable);

				if (fieldDescriptor != null) {

					Integer fieldtype = (Integer) fieldDescriptor.get("fieldtype");
					JSONObject param = (JSONObject) fieldDescriptor.get("param");
					JSONObject style = (JSONObject) fieldDescriptor.get("style");

					String stringValue = SynconeCampoView.valueDescriptionForTipoCampo(context, fieldtype, value, param, style);
					if (sqlSafe) {
						stringValue = DatabaseUtils.sqlEscapeString(stringValue);
					}

					resolvedString.append(stringValue);
				} else {
					if (sqlSafe) {
						value = DatabaseUtils.sqlEscapeString(String.valueOf(value));
					}
					resolvedString.append(value);
				}
			}

			idx = m1.end();
		}

		resolvedString.append(aString.substring(idx));
		return resolvedString.toString();
	}

	/**
	 * Restituisce la chiave di una variabile, cioe' della stringa che la
	 * identifica passandole la chiave senza le parentesi/il carattere che la
	 * identifica come variabile
	 * 
	 * @param aString
	 *            la stringa che identifica una variabile
	 * @return la chiave di quella variabile
	 */
	public static String nomeCampoInChiaveEspressione(final String aString) {
		return variableByRemovingMarksFromString(aString);
	}

	private static String variableByRemovingMarksFromString(final String aString) {
		// Strings shorter than two characters give "". "[qta]" and "{qta}" give "qta", "$iva"
		// gives "iva"; other strings come back unchanged.
		if (aString == null || aString.length() < 2) {
			return "";
		} else {
			char firstChar = aString.charAt(0);
			String nomeVariabile = null;
			switch (firstChar) {
			case '{':
			case '[':
				nomeVariabile = StringUtils.substring(aString, 1, -1);
				break;
			case '$':
				nomeVariabile = aString.substring(1);
				break;
			default:
				nomeVariabile = aString;
			}
			return nomeVariabile;
		}

	}

}
