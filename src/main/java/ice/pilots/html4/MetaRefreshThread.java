/*
 * Parses a meta refresh instruction such as "5; url='next.html'" into a delay and a resolved URL,
 * then runs as a thread that waits out the delay and asks the pilot context to render that URL in
 * the same frame, but only if pilot.refreshPending is still set.
 */
package ice.pilots.html4;

import java.net.URL;

class MetaRefreshThread extends Thread{
	
	private int delaySeconds = 0;	
	private String url;	
	private ThePilot pilot;	
	
	public void run(){	
		try{
			if(delaySeconds > 0)
				sleep((delaySeconds * 1000));
			if(pilot.refreshPending)
				pilot.getPilotContext().renderContent(url, null, "_self");		
		}
		catch(Exception ex){}		
			
	}
	
	MetaRefreshThread(ThePilot pilot, String instruction){
		
		this.pilot = pilot;
		
		// Parse delay
		
		int endDelay = instruction.indexOf(';');
		if(endDelay < 0)
			endDelay = instruction.indexOf(',');		
		if(endDelay > 0){
			try{
				delaySeconds = Integer.parseInt(instruction.substring(0, endDelay));
			}
			catch(Exception ex){
				delaySeconds = 0;
			}
			instruction = instruction.substring(endDelay + 1);
		}
		
		// Parse URL
		
		int equals = instruction.indexOf('=');
		if(equals > 0){
			String left = instruction.substring(0, equals).trim();
			if(left.equalsIgnoreCase("url"))
				instruction = instruction.substring(equals + 1);				
		}
		String u = instruction.trim();		
		if(u.length() > 0 && (u.charAt(0) == '\'' || u.charAt(0) == '"'))
			u = u.substring(1, (u.length() - 1));				
		
		// If no URL specified, then URL defaults to current.
		
		try{
			delaySeconds = Integer.parseInt(u);
			u = "";
		}
		catch(Exception ex){};	
		
		DDocument doc = (DDocument) pilot.getDocument();
		URL resolved = doc.resolveURL(u);		
		// The thread is started only when the URL resolves.
		if(resolved == null) return;		
		url = resolved.toString();		
	
		start();
	}
}
