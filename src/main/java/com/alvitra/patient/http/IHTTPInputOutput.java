/*
 * Declares callbacks that write a request body to an OutputStream, read a response as an
 * InputStream or a String, and receive a final status.
 */
package com.alvitra.patient.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IHTTPInputOutput {

	public void read(String result) ;

	public void write(OutputStream out) throws IOException ;

	public void read(InputStream in) throws IOException ;

	public void done(int statusCode) ;
}
