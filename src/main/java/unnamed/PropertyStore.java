package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Evaluates one script expression over named values: numbers, true and false, names (letters,
 * digits, '_' and '.'), ( ), ! and unary -, * / %, + -, < <= > >=, == !=, && and ||. Flags count
 * as 1 and 0, and a result is true when it is not 0. table holds the names of the expression
 * loaded last; their values are set before evaluating.
 */
public final class PropertyStore {
	public Hashtable table = new Hashtable();
	private Vector tokens = new Vector();
	private int pos;

	public final void load(String expression) {
		table.clear();
		tokens.removeAllElements();
		int i = 0;
		while (i < expression.length()) {
			char c = expression.charAt(i);
			int start = i;
			if (c == ' ') {
				i++;
				continue;
			}
			if (isNamePart(c)) {
				while (i < expression.length() && isNamePart(expression.charAt(i))) {
					i++;
				}
			} else if (i + 1 < expression.length() && "==!=<=>=&&||".indexOf(expression.substring(i, i + 2)) % 2 == 0) {
				i += 2;
			} else {
				i++;
			}
			String token = expression.substring(start, i);
			tokens.addElement(token);
			if (isNamePart(c) && !(c >= '0' && c <= '9') && !token.equals("true") && !token.equals("false")) {
				table.put(token, "0");
			}
		}
	}

	private static boolean isNamePart(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '.';
	}

	public final void setValue(String name, String value) {
		table.put(name, value);
	}

	/** The expression as a condition; an empty one is false. */
	public final boolean evaluate() {
		return intValue() != 0;
	}

	public final int intValue() {
		pos = 0;
		return tokens.isEmpty() ? 0 : parse(0);
	}

	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", "<=", ">", ">=" },
			{ "+", "-" }, { "*", "/", "%" } };

	/** Binary operators from the loosest level down. */
	private int parse(int level) {
		if (level == LEVELS.length) {
			return unary();
		}
		int left = parse(level + 1);
		while (pos < tokens.size()) {
			String op = (String) tokens.elementAt(pos);
			int k = 0;
			while (k < LEVELS[level].length && !LEVELS[level][k].equals(op)) {
				k++;
			}
			if (k == LEVELS[level].length) {
				break;
			}
			pos++;
			int right = parse(level + 1);
			left = apply(op, left, right);
		}
		return left;
	}

	private static int apply(String op, int a, int b) {
		switch (op.charAt(0)) {
		case '|': return (a != 0 || b != 0) ? 1 : 0;
		case '&': return (a != 0 && b != 0) ? 1 : 0;
		case '=': return a == b ? 1 : 0;
		case '!': return a != b ? 1 : 0;
		case '<': return (op.length() == 2 ? a <= b : a < b) ? 1 : 0;
		case '>': return (op.length() == 2 ? a >= b : a > b) ? 1 : 0;
		case '+': return a + b;
		case '-': return a - b;
		case '*': return a * b;
		case '/': return a / b;
		default: return a % b;
		}
	}

	private int unary() {
		String token = (String) tokens.elementAt(pos++);
		if (token.equals("!")) {
			return unary() == 0 ? 1 : 0;
		}
		if (token.equals("-")) {
			return -unary();
		}
		if (token.equals("(")) {
			int value = parse(0);
			pos++;
			return value;
		}
		String value = table.containsKey(token) ? (String) table.get(token) : token;
		if (value.equals("true")) {
			return 1;
		}
		if (value.equals("false")) {
			return 0;
		}
		return Integer.parseInt(value);
	}
}
