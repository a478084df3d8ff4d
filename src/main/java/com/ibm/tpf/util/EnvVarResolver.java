package com.ibm.tpf.util;

// Resolves the environment variables that the TPFtool clients read.
public class EnvVarResolver
{

  private static EnvVarResolver instance = null;

  private EnvVarResolver()
  {
  }

  public static synchronized EnvVarResolver getInstance()
  {
    if (instance == null)
    {
      instance = new EnvVarResolver();
    }
    return instance;
  }

  //returns the value of the environment variable, or null when it is not set
  public String getEnvVar(String name)
  {
    return System.getenv(name);
  }
}
