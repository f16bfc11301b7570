/*
 * Integer status codes saved with each history row; CallAdapter treats only CONECTADO as
 * connected.
 */
package com.brareto.sarenet.saremobile.database;

public class CallStatus {
	public static final Integer CONECTADO = 0; 
	public static final Integer NO_CONECTADO = 1;
	public static final Integer ACCESO_DENEGADO = 2;
}
