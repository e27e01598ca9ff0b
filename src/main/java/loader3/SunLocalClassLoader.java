package loader3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Class loader that tries system classes first and falls back to class files in the local class path.
 *
 */
class SunLocalClassLoader extends ClassLoader {
	private Hashtable<String, Class<?>> classes;
	private ClassLoader               localLoader;
	private Loader                    loader;

	SunLocalClassLoader(Loader loader, ClassLoader local) {
		classes = new Hashtable<String, Class<?>>();
		this.loader = loader;
		localLoader = local;
	}

	@Override
	public synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Caches classes defined here. Defining the same name twice would throw LinkageError.
		Class<?> result = classes.get(name);
		if (result != null)
			return result;

		// Our stub and module are loaded via the local loader.
		if (name.equals("loader3.AdvfnModule") || name.equals("loader3.LoaderStub"))
			return localLoader.loadClass(name);

		try {
			// System classes are tried first, so local files cannot replace them.
			return super.findSystemClass(name);
		}
		catch (ClassNotFoundException e) {
			// Not a system class so get it from the local class files.
			result = getClassFromLocal(name);
			if (resolve)
				resolveClass(result);
			return result;
		}
	}

	private Class<?> getClassFromLocal(String name) throws ClassNotFoundException {
		// We want to load the class from the local file, so start by creating the path
		// and setting up the file reference.
		String pathName = loader.getClassPath() + File.separator + name.replace('.', File.separatorChar) + ".class";
		File file = new File(pathName);
		// Buffered stream for reading the class file, closed however the read ends.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 16384))) {
			// The buffer is sized to the file, and readFully fills it exactly.
			byte[] buffer = new byte[(int) file.length()];
			in.readFully(buffer);
			// Define the class and stash it in the hashtable.
			Class<?> clz = defineClass(name, buffer, 0, buffer.length);
			classes.put(name, clz);
			return clz;
		}
		catch (FileNotFoundException e) {
			// Not in the local class path either, so the class is not found.
			throw new ClassNotFoundException(name, e);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
