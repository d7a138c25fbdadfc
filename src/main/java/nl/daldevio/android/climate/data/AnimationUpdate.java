/*
 * A Jackson-mapped, Serializable holder for three strings: a production value, plus a beta version
 * and beta file bound to the JSON keys beta_version and beta_file.
 */
package nl.daldevio.android.climate.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AnimationUpdate implements Serializable
{

	private String production;
	
	/**
	 * The annotation binds the snake_case JSON key; without it Jackson would expect betaVersion.
	 */
	@JsonProperty("beta_version")
	private String betaVersion;

	@JsonProperty("beta_file")
	private String betaFile;

	public String getProduction()
	{
		return production;
	}

	public void setProduction(String production)
	{
		this.production = production;
	}

	public String getBetaVersion()
	{
		return betaVersion;
	}

	public void setBetaVersion(String betaVersion)
	{
		this.betaVersion = betaVersion;
	}

	public String getBetaFile()
	{
		return betaFile;
	}

	public void setBetaFile(String betaFile)
	{
		this.betaFile = betaFile;
	}
	
	@Override
	public String toString()
	{
		return "AnimationUpdate{" +
				"production='" + production + '\'' +
				", betaVersion='" + betaVersion + '\'' +
				", betaFile='" + betaFile + '\'' +
				'}';
	}
	
}
