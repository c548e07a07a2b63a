package com.obvofen.util;

import java.io.File;

/**
 * Files named in properties: a relative path is taken from the working directory.
 */
public class AbsoluteFile
{
	public static File create(String path)
	{
		File f = new File(path);
		if (f.isAbsolute())
			return f;
		// E.g. "logs/a.log" run from /srv becomes /srv/logs/a.log.
		return new File(System.getProperty("user.dir"), path);
	}
}
