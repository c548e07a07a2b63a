package com.obvofen.http;

import com.obvofen.util.NVPairParser;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * The configuration handed to a servlet: its name, the server as its
 * context and the init parameters of its ".initArgs" line.
 */
public class ServletConfig implements javax.servlet.ServletConfig
{
    private HttpServer server;
    private String name;
    /**
     * Keys are the trimmed names of the pairs; values are kept exactly as given.
     */
    private Properties initParams = new Properties();

    /**
     * @param initArgs "KEY=value,KEY=value", or null.
     */
    public ServletConfig(HttpServer server, String initArgs, String name)
    {
        this.server = server;
        this.name = name;
        if (initArgs != null)
        {
            NVPairParser p = new NVPairParser(initArgs, ",", "=")
            {
                public void forEachNVPair(String name, String value)
                {
                    // A pair whose value is null is dropped, so its name has no init parameter.
                    if (value != null)
                        initParams.put(name.trim(), value);
                }
            };
            p.parse();
        }
    }

    public String getInitParameter(String name)
    {
        return initParams.getProperty(name);
    }

    public Enumeration getInitParameterNames()
    {
        return initParams.keys();
    }

    public ServletContext getServletContext()
    {
        // The server itself is the servlet context.
        return server;
    }

    public String getServletName()
    {
        return name;
    }
}
