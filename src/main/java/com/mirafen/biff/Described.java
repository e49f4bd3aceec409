/*
 * Exposes an id, a name, a title and a description.
 */
package com.mirafen.biff;

public interface Described
{
  int getId() ;
	String getName();
	String getTitle();
  String getDescription();
}
