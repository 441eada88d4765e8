/*
 * Compiles Java source text at runtime and loads it through a HotSwapClassloader. The one-argument
 * defineClass reads the package and public class name from the text; the three-argument form
 * writes the .java file under classDir, runs javac by reflection, defines the resulting .class
 * files and marks files for deletion at JVM exit, returning the class named filename or null.
 */
package org.hw.sml.support.vm;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.tools.Assert;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.RegexUtils;

public class JavaExecuter {
	/**
	 * Shared output root for every instance: the working directory plus /javatemplate/classes.
	 */
	static String classDir = System.getProperty("user.dir") + "/javatemplate" + "/classes";
	private HotSwapClassloader classLoader;

	public JavaExecuter(HotSwapClassloader classLoader) {
		this.classLoader = classLoader;
	}

	public JavaExecuter() {
		this.classLoader = new HotSwapClassloader();
	}

	/**
	 * 编译源代码,使用自己的类加载器将class文件中的类读入内存并返回
	 * 
	 * @param javaStr
	 *            源代码
	 * @return 源代码中public class对应的类
	 * @throws Exception
	 */
	public Class<?> defineClass(String javaStr) throws Exception {
		String packageName = "";
		String filename = "";
		// The package is found only when the trimmed source starts with it; a leading comment
		// leaves the package empty.
		if (javaStr.trim().startsWith("package")) {
			packageName = RegexUtils.subString(javaStr, "package", ";").trim();
		}
		// Collapsing whitespace runs lets sources written as public   class X still match.
		String tempJavaStr = javaStr.replaceAll("\\s{2,}", " ");
		if (tempJavaStr.contains("public class ")) {
			Pattern p = Pattern.compile("public class (\\w+)");
			Matcher ma = p.matcher(tempJavaStr);
			if (ma.find()) {
				filename = RegexUtils.matchSubString("public class (\\w+)", ma.group())[0];
			}
		}
		return defineClass(javaStr, packageName, filename);
	}

	public Class<?> defineClass(String javaStr, String packageName, String filename) throws Exception {
		packageName = packageName == null ? "" : packageName;
		// E.g. a.b gives a/b/, and no package gives an empty path.
		String packagePath = packageName.replace(".", "/") + (packageName.length() > 0 ? "/" : "");
		String fileDir = classDir + "/" + packagePath;
		new File(fileDir).mkdirs();
		String javaFile = fileDir + filename + ".java";
		File file = new File(javaFile);
		String classFile = fileDir + filename + ".class";
		new File(classFile).deleteOnExit();
		PrintWriter pw = new PrintWriter(file);
		pw.append(javaStr);
		pw.close();

		// Fails early unless com.sun.tools.javac.Main is loadable.
		Assert.isTrue(ClassUtil.hasClass("com.sun.tools.javac.Main"), "classpath not config tools.jar");

		Class<?> c = Class.forName("com.sun.tools.javac.Main");
		Method method = ClassUtil.getMethod(c, "compile", new Class[] { String[].class });
		// -d classDir makes javac write classes into package folders matching fileDir; a nonzero
		// status means compile errors.
		int status = (Integer) method.invoke(null, new Object[] { new String[] { "-d", classDir, javaFile } });
		if (status != 0) {
			delete(new File(javaFile));
			throw new Exception("语法有错");
		}
		Class<?> clzz = null;
		// Other top-level classes whose names start with filename are loaded too; nested classes,
		// with $ in the name, are skipped.
		for (File f : new File(fileDir).listFiles(new ClassFileFilter(filename))) {
			try {
				InputStream is = new FileInputStream(f);
				byte[] bs = IOUtils.toBytes(is, "utf-8");

				if (f.getName().equals(filename + ".class")) {
					// Only the class named exactly filename is returned; the others get
					// package-qualified names.
					clzz = classLoader.loadByte(bs);
				} else {
					classLoader.loadByte(packagePath.replace("/", ".") + f.getName().replace(".class", ""), bs);
				}
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only schedules deletion at JVM exit.
			delete(f);
		}
		delete(new File(javaFile));
		return clzz;
	}

	/**
	 * 只接受以filename开头、非内部类的class文件
	 */
	private static class ClassFileFilter implements FileFilter {
		String filename;

		public ClassFileFilter(String filename) {
			this.filename = filename;
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.getName().startsWith(filename) && pathname.getName().endsWith(".class")
					&& !pathname.getName().contains("$")) {
				return true;
			}
			return false;
		}
	}

	public static void delete(File... files) {
		for (File file : files) {
			file.deleteOnExit();
		}
	}
}
