/*
 * Maps a parser id to a handler: "register" gives a new UserRegister, and any other id gives null.
 */
package com.qualenor.data.object;

import com.qualenor.data.XMLParserMessage;

public class SpecialXMLParser {
	private SpecialXMLParser(){}
	
	public static XMLParserMessage getSP_Parser(String id){
		if(id.equals("register")){
			return new UserRegister();
		}
		return null;
	}
}
