/*
 * Reports a parse failure as an IOException carrying its line, column and cause; printStackTrace
 * prints the cause's trace after its own.
 */
package unnamed;

import java.io.IOException;

public class ParseException extends IOException 
{
	protected int line = -1;
	protected int column = -1;
	protected Exception cause;

	public ParseException(String message, Exception cause, int line, int column){
		super( (message==null?"ParseException":message)+" @"+line+":"+column);
		this.cause = cause;
		this.line = line;
		this.column = column;
	}
	
	public void printStackTrace(){
		super.printStackTrace();
		if(cause != null){
			cause.printStackTrace();
		}
	}
}
