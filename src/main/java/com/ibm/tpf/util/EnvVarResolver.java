package com.ibm.tpf.util;

// Resolves the environment variables that the TPFtool clients read.
public class EnvVarResolver
{

  private static final EnvVarResolver instance = new EnvVarResolver();

  private EnvVarResolver()
  {
  }

  public static EnvVarResolver getInstance()
  {
    return instance;
  }

  //returns the value of the environment variable, or null when it is not set
  public String getEnvVar(String name)
  {
    return System.getenv(name);
  }
}
