/*
 * Fetches help topics in their text form from the server and turns their bracket-tag markup into a
 * standalone HTML page for a WebView. loadUrl downloads the text, or for tariff help reuses a
 * saved copy for up to three hours. httpRequest decodes entities, rewrites links to https and adds
 * back-navigation links. parseToHtml converts tags and line breaks, and when hosting it rewrites
 * domain references to the hosting platform. loadedUrl is set by loadUrl and compared with rootUrl
 * by the other two methods, so loadUrl must run before parseToHtml for root-page formatting to
 * apply.
 */
package com.lib.instructions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlLoader
{
	private static final String Tag = "HtmlLoader";
	
	/**
	 * Help type selectors. Only HELP_RTT and HELP_MD_TARIFF get a rootUrl in the constructor, so
	 * for the other values getRootUrl returns null.
	 */
	public static final int HELP_RTT = 0;
	public static final int HELP_LGT = 1;
	public static final int HELP_MD = 2;
	public static final int HELP_MD_TARIFF = 3;
	
	private final Context context;
	private final HashMap<String, String> bbCodes;
	
	private String rootUrl;
	/**
	 * Last URL passed to loadUrl; it stays empty until the first load.
	 */
	private String loadedUrl = "";
	private boolean isHosting = false;
	private String hostingPlatform = "";
	private int helpType = -1;
	
	
	public HtmlLoader(Context context, int helpType, boolean isHosting, String hostingPlatform)
	{ 
		this.context = context;
		
		this.bbCodes = new HashMap<String, String>();

		if(helpType == HELP_RTT)
		{
			rootUrl = WebApi.getHttpsDomainPath(context) + "/phpb/viewtopic" + ".php?f=57&t=895&type=text";
		}

		if(helpType == HELP_MD_TARIFF)
		{
			rootUrl = WebApi.getHttpsDomainPath(context) + "/phpb/viewtopic" + ".php?f=30&t=601&type=text";
		}

		this.helpType = helpType;
		this.isHosting = isHosting;
		this.hostingPlatform = hostingPlatform;
	}	
	
	public String loadUrl(String url, String firstUrl)
	{
		loadedUrl = url;
		String str;		
		if(helpType == HELP_MD_TARIFF)
		{
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

			long lastTime = sPref.getLong("help_tariff_time", 0);
			long interval = System.currentTimeMillis() - lastTime;
			
			// Reuse needs a save newer than 3*60*60*1000 = 10,800,000 ms and non-empty saved text.
			// For example, a copy saved two hours ago is returned without a request.
			if(interval < 3*60*60*1000 && !sPref.getString("help_tariff_data", "").equals("")) 
			{
				str = sPref.getString("help_tariff_data", "");
			}
			else
			{
				str = httpRequest(url, firstUrl);
				
				// Whatever httpRequest returned is saved with a fresh time. An empty saved text
				// fails the check above, so the next call fetches again.
				sPref.edit().putString("help_tariff_data", str).commit();
				sPref.edit().putLong("help_tariff_time", System.currentTimeMillis()).commit();
			}
		}
		else
		{
			str = httpRequest(url, firstUrl);
		}

		return str;
	}
	
	public String getRootUrl()
	{
		return rootUrl;
	}
	
	public String parseToHtml(String str) 
	{
		// The lazy pattern matches each bracketed token on its own, e.g. "[b:x]" and "[/b:x]" are
		// two separate matches.
		Pattern pattern = Pattern.compile("(\\[)(.*?)(\\])");
		Matcher matcher = pattern.matcher(str);
		// tags are searched in the original text, replacements go into the working copy
		String html = str;
		String group;
		int gStart = 0, gEnd = 0;
		int tStart = 0, tEnd = 0;
		
		while( matcher.find() ) 
		{
			group = str.substring(matcher.start(), matcher.end());
			
			if( group.matches("(\\[image)(.*?)(\\])") || group.matches("(\\[/image)(.*?)(\\])") 
					|| group.matches("(\\[img)(.*?)(\\])") || group.matches("(\\[/img)(.*?)(\\])") )
			{
				if( group.matches("(\\[image)(.*?)(\\])") || group.matches("(\\[img)(.*?)(\\])") )
				{
					// gStart/gEnd bound the inner text (the image address) and tStart/tEnd the
					// whole span from opening to closing tag. They carry over between loop
					// iterations until the closing tag is found.
					gStart = matcher.end();
					tStart = matcher.start();
				}
				if( group.matches("(\\[/image)(.*?)(\\])") || group.matches("(\\[/img)(.*?)(\\])") )
				{
					gEnd = matcher.start();
					tEnd = matcher.end();
				}
				
				// Both bounds being set means a full pair was seen. Every occurrence of the
				// original span in html is replaced, then the bounds are reset for the next pair.
				if(gStart != 0 && gEnd != 0)
				{
					String tmp = str.substring(gStart, gEnd).replace("http:", "https:");
					
					group = "<img src=\"" + tmp + "\"" + "style = \"max-width: 100%\" width=\"auto\"\"" + "/>";
					Logger.i(Tag, group, false);
					html = html.replace(str.substring(tStart, tEnd), group);
					
					gStart = 0;
					gEnd = 0;
					tStart = 0;
					tEnd = 0;
				}
			}
			else if( group.matches("(\\[hideatt)(.*?)(\\])") || group.matches("(\\[/hideatt)(.*?)(\\])") )
			{
				// A hideatt span is removed from the output together with everything inside it.
				if( group.matches("(\\[hideatt)(.*?)(\\])") )
				{
					tStart = matcher.start();
				}
				if( group.matches("(\\[/hideatt)(.*?)(\\])") )
				{
					tEnd = matcher.end();
				}
				
				if(tStart != 0 && tEnd != 0)
				{
					Logger.i(Tag, "hideatt removed", false);
					html = html.replace(str.substring(tStart, tEnd), "");
					
					tStart = 0;
					tEnd = 0;
				}
			}
			else if( group.matches("(\\[anchor)(.*?)(\\])") || group.matches("(\\[/anchor)(.*?)(\\])") )
			{
				if( group.matches("(\\[anchor)(.*?)(\\])") )
				{
					gStart = matcher.end();
					tStart = matcher.start();
				}
				if( group.matches("(\\[/anchor)(.*?)(\\])") )
				{
					gEnd = matcher.start();
					tEnd = matcher.end();
				}
				
				if(gStart != 0 && gEnd != 0)
				{
					String tmp = str.substring(gStart, gEnd).replace("http:", "https:");
					// The anchor's inner text becomes the name of an HTML anchor, which goto links
					// can target.
					group = "<a name=\""+ tmp + "\"" + "</a>";
					Logger.i(Tag, group, false);
					html = html.replace(str.substring(tStart, tEnd), group);
					
					gStart = 0;
					gEnd = 0;
					tStart = 0;
					tEnd = 0;
				}
			}
			else if(tStart == 0 && tEnd == 0)
			{
				html = html.replace(group, replace(group));
			}
		}
		
		if(loadedUrl.equals(rootUrl))
		{
			// On the root page, non-tariff help turns only blank-line pairs into <br>. Tariff help
			// drops the first 73 characters (Math.min keeps shorter text from throwing) and turns
			// every newline into <br>.
			html = helpType != HELP_MD_TARIFF ? html.replace("\n\n", "<br>") : html.substring(Math.min(73, html.length())).replace("\n", "<br>");
		}
		else
		{
			html = html.replace("\n", "<br>");
		}

		String res = "<!DOCTYPE html>\n<html>\n <head>\n" +
				"<meta http-equiv=\"Cache-Control\" content=\"public\" />\n" +
				"<meta http-equiv=\"Cache-Control\" content=\"max-age=604800, must-revalidate\" />\n" +
				"   <title></title>\n   " +
				"<meta charset=\"utf-8\">\n" +
				" </head>\n <body style=\"background-color:#dddddd;\">\n" +
				(!isHosting || hostingPlatform.length() == 0 ? html : 
					html.replace(WebApi.getSupportMail("livegpstracks.com"), "")
					.replace(WebApi.getSupportMail("livegpstracks.ru"), "")
					.replace(WebApi.getHttpsDomainPath(context) + "/default.php?ch=soft&pid=rttandr", "http://" + hostingPlatform + "/index.php?mod=settings&rme=d&trrd=1&trrd1=9")
					.replace(">" + WebApi.getDomain(context) + "<", ">" + hostingPlatform + "<")
					.replace(" " + WebApi.getDomain(context) + " ", " " + hostingPlatform + " ")
					.replace("href=\"" + WebApi.getHttpsDomainPath(context) + "\"", "href=\"http://" + hostingPlatform + "\"")
					.replace(">" + WebApi.getHttpsDomainPath(context) + "</a>", ">http://" + hostingPlatform + "</a>")) + "\n </body> \n</html>";
		
		// Logs the input and output lengths.
		Logger.i(Tag, str.length() + "/" + res.length(), false);
		
		return res;
	}
	
	
	/**
	 * Maps one bracket tag to its HTML counterpart. Unrecognised tags are returned unchanged and
	 * stay in the page as literal text.
	 */
	private String replace(String str)
	{
		String res = str;
		
		if(str.matches("(\\[color)(.*?)(\\])"))
		{
			// The value is the piece after the first '=' or ':'. For example, "[color=red:abc]"
			// splits into "[color", "red", "abc]", giving red.
			String clr = str.split("=|:")[1];
			res = "<span style=\"color:" + clr + "\">";
		}
		else if(str.matches("(\\[/color)(.*?)(\\])"))
		{
			res = "</span>";
		}
		else if(str.matches("(\\[url)(.*?)(\\])"))
		{
			Matcher mth = Pattern.compile("=.+:").matcher(str);
			String tmp = "";
			while( mth.find() )
			{
				tmp = mth.group();
			}
			
			if(tmp.length() > 0)
			{
				tmp = tmp.substring(1, tmp.length() - 1);
				
				if(isHosting && hostingPlatform.length() != 0)
				{
					// When hosting, only a link that exactly equals the domain root is pointed at
					// the platform.
					if(tmp.equals(WebApi.getHttpsDomainPath(context)))
					{
						tmp = tmp.replace(WebApi.getHttpsDomainPath(context), "http://" + hostingPlatform);
					}
				}
			}
			
			// Links to one specific topic become invisible links to '#'; all other links keep
			// their target.
			res = "<a href=\"" + (tmp.contains(WebApi.getDomain(context) + "/forum/viewtopic.php?f=28&t=467") ?
					"#" + "\" style=\"height: 0px;width: 0px;visibility:hidden;" : tmp) + "\">";
		}
		else if(str.matches("(\\[/url)(.*?)(\\])"))
		{
			res = "</a>";
		}
		else if(str.matches("(\\[size)(.*?)(\\])"))
		{
			String sz = str.split("=|:")[1];
			res = "<span style=\"font-size: " + sz + "%; line-height: normal\">";
		}
		else if(str.matches("(\\[/size)(.*?)(\\])"))
		{
			res = "</span>";
		}
		else if(str.matches("(\\[b:)(.*?)(\\])"))
		{
			res = "<b>";
		}
		else if(str.matches("(\\[/b:)(.*?)(\\])"))
		{
			res = "</b>";
		}
		else if(str.matches("(\\[u:)(.*?)(\\])"))
		{
			res = "<u>";
		}
		else if(str.matches("(\\[/u:)(.*?)(\\])"))
		{
			res = "</u>";
		}
		else if(str.matches("(\\[i:)(.*?)(\\])"))
		{
			res = "<i>";
		}
		else if(str.matches("(\\[/i:)(.*?)(\\])"))
		{
			res = "</i>";
		}
		else if(str.matches("(\\[list)(.*?)(\\])"))
		{
			// Lists on the root page get extra line spacing.
			res = (loadedUrl.equals(rootUrl) ? "<ul style=\"line-height:1.5\">" : "<ul>");
		}
		else if(str.matches("(\\[/list)(.*?)(\\])"))
		{
			res = "</ul>";
		}
		else if(str.matches("(\\[\\*:)(.*?)(\\])"))
		{
			res = "<li>";
		}
		else if(str.matches("(\\[/\\*:)(.*?)(\\])"))
		{
			res = "</li>";
		}
		else if(str.matches("(\\[goto)(.*?)(\\])"))
		{
			String link = str.split("=|:")[1];
			res = "<a href=\"#" + link + "\">";
		}
		else if(str.matches("(\\[/goto)(.*?)(\\])"))
		{
			res = "</a>";
		}
		
		Logger.i(Tag, res, false);
		
		return res;
	}
	
	
	/**
	 * Downloads the page as windows-1251 text with 10-second connect and read timeouts. On any
	 * exception the error is logged and processing continues with whatever had been assigned,
	 * which is the empty string if reading never finished.
	 */
	private String httpRequest(String url, String parentUrl) 
	{
		String str = "";
		
		// установка соединения
		HttpURLConnection uc = null;
		try 
		{
			URL u = new URL(url);
			uc = (HttpURLConnection) u.openConnection();
			uc.setReadTimeout(10000);
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			uc.setRequestProperty("Content-Type", "text/plain; charset=windows-1251");
			uc.setDoInput(true);
			uc.connect();
			
			// чтение текста блоками
			Reader reader = new InputStreamReader(uc.getInputStream(), "windows-1251");
			//StringBuilder является более эффективным, чем String при конкатенации строк
			StringBuilder sb = new StringBuilder();
			char [] buffer = new char[1024];
			int nRead;
			while ((nRead = reader.read(buffer)) != -1)
			{
				sb.append(buffer, 0, nRead);
			}
			str = sb.toString();
		} 
		catch (Exception e) 
		{
			Logger.e(Tag, "", e, false);
		} 

		// Entity decoding must come after reading. Then the smilies placeholder is pointed at the
		// server's image folder, and every "http:" in the text becomes "https:".
		str = StringEscapeUtils.unescapeHtml4(str);// Декодируем HTML код
		str = str.replace("{SMILIES_PATH}", WebApi.getHttpsDomainPath(context) + "/forum/images/smilies");
		str = str.replace("http:", "https:");
		
		// Back links are added only for non-root pages reached from a page other than the root.
		// Existing "go to" links are turned into goback links to parentUrl; if there are none, a
		// goback link is added above and below the text.
		if(!loadedUrl.equals(rootUrl) && parentUrl.length() != 0 && !(parentUrl.equals(rootUrl)) )
		{
			Pattern pattern = Pattern.compile("(\\[url)(.*?)(\\])(<< Перейти)(.*?)()(\\[/url)(.*?)(\\])");
			Matcher matcher = pattern.matcher(str);
			String replaced = str;
			boolean isFound = false;
			
			while( matcher.find() ) 
			{
				// Each match is looked up in the unmodified str but replaced in the running copy,
				// so earlier replacements are kept.
				replaced = replaced.replace(str.substring(matcher.start(), matcher.end()), "[url=goback:" + parentUrl + ":2s6vkwqw]<< Вернуться к статье[/url:2s6vkwqw]");
				isFound = true;
			}
			
			if(!isFound)
			{
				str = "[color=#0080FF:2s6vkwqw][url=goback:\"" + parentUrl + "\":2s6vkwqw]<< Вернуться к статье[/url:2s6vkwqw][/color:2s6vkwqw]" + "\n\n" + str + 
						"\n\n" + "[color=#0080FF:2s6vkwqw][url=goback:\"" + parentUrl + "\":2s6vkwqw]<< Вернуться к статье[/url:2s6vkwqw][/color:2s6vkwqw]" + "\n";
			}
			else
			{
				str = replaced;
			}
		}
		
		// Tariff help has its "go to" links removed entirely.
		if(helpType == HELP_MD_TARIFF)
		{
			Pattern pattern = Pattern.compile("(\\[url)(.*?)(\\])(<< Перейти)(.*?)()(\\[/url)(.*?)(\\])");
			Matcher matcher = pattern.matcher(str);
			String replaced = str;
			while( matcher.find() ) 
			{
				replaced = replaced.replace(str.substring(matcher.start(), matcher.end()), "");
			}
			str = replaced;
		}

		return str;
	}	
}
