package com.zenvevia.amp.lib.transfer;

/**
 * Error body of a failed request: {"ErrorMessage":"..."}.
 */
public class ErrorMessageTO
{
	private String errorMessage;

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
