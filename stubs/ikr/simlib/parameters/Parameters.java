// Stand-in for IKR SimLib: the parameter file, one "key = value" a line; "*" in a key matches any text, the last match wins.
package ikr.simlib.parameters;

import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Parameters {
	private record Entry(Pattern key, String value) {
	}

	private final List<Entry> entries = new ArrayList<>();

	public Parameters(String path) {
		try {
			for (String line : Files.readAllLines(Path.of(path))) {
				String text = line.split("#", 2)[0];
				int equals = text.indexOf('=');
				if (equals > 0) {
					String key = Arrays.stream(text.substring(0, equals).trim().split("\\*", -1)).map(Pattern::quote)
							.collect(Collectors.joining(".*"));
					entries.add(new Entry(Pattern.compile(key), text.substring(equals + 1).trim()));
				}
			}
		} catch (IOException e) {
			throw new SimulationException("cannot read parameter file " + path + ": " + e);
		}
	}

	public Value get(String key) {
		Value value = getOrUseDefault(key, null);
		if (value.text == null) {
			throw new SimulationException("missing parameter " + key);
		}
		return value;
	}

	public Value get(SimNode node, String name) {
		return get(node.getFullName() + "." + name);
	}

	public Value getOrUseDefault(String key, String defaultValue) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).key.matcher(key).matches()) {
				return new Value(entries.get(i).value);
			}
		}
		return new Value(defaultValue);
	}

	public Value getOrUseDefault(SimNode node, String name, String defaultValue) {
		return getOrUseDefault(node.getFullName() + "." + name, defaultValue);
	}

	public boolean hasParameter(SimNode node, String name) {
		return getOrUseDefault(node, name, null).text != null;
	}

	public static class Value {
		private final String text;

		private Value(String text) {
			this.text = text;
		}

		public int asInteger() {
			return Integer.parseInt(text);
		}

		public double asDouble() {
			return Double.parseDouble(text);
		}

		public boolean asBoolean() {
			return Boolean.parseBoolean(text);
		}

		public String asString() {
			return text;
		}

		public String[] asStringVector() {
			return text.replaceAll("[\\[\\]]", " ").trim().split("\\s+");
		}

		public int[] asIntegerVector() {
			return Arrays.stream(asStringVector()).mapToInt(Integer::parseInt).toArray();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object asEnum(Class type) {
			return Enum.valueOf(type, text);
		}

		public Object asInstance(Class<?> type, Object... args) {
			try {
				for (Constructor<?> constructor : Class.forName(text).getConstructors()) {
					Class<?>[] parameterTypes = constructor.getParameterTypes();
					boolean fits = parameterTypes.length == args.length;
					for (int i = 0; fits && i < args.length; i++) {
						fits = args[i] == null || parameterTypes[i].isInstance(args[i]);
					}
					if (fits) {
						return type.cast(constructor.newInstance(args));
					}
				}
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException cause ? cause : new SimulationException(e.getCause().toString());
			} catch (ReflectiveOperationException e) {
				throw new SimulationException("cannot create " + text + ": " + e);
			}
			throw new SimulationException(text + " has no constructor for " + Arrays.toString(args));
		}
	}
}
