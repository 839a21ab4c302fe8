/*
 * Minimal applet whose start prints a running message; init and stop do nothing.
 */
import java.applet.Applet;

public class test extends Applet {
	public void init(){	   
	}

	public void start(){
	   System.out.println("Test applet is successfully running!");
	}

	public void stop(){
	}
		
}
