/*
 * Keeps a catalogue of report templates: their metadata keyed by file name, plus named industries
 * that each list a set of those file names. Removing a file through remove also takes it out of
 * every industry, while the putIndustry and removeFromIndustry methods edit the sets directly.
 * toXML writes both maps into one ROOT document, and parseXML reads that layout back. parseXML
 * delegates each TEMPLATEINFO block to TemplateInfo.parseXML on the same lexer.
 */
package com.dalvotro.reporter.report;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.ParserException;

public class TemplateMap
{
	static final String						FILE		= "FILE";
	static final String						TEMPLATE	= "TEMPLATE";
	static final String						ROOT		= "ROOT";
	/**
	 * Maps each file name to its template info. The keys are the names that industries in multiMap
	 * refer to.
	 */
	protected HashMap<String, TemplateInfo>	map			= new HashMap<String, TemplateInfo>();
	/**
	 * Maps an industry name to the set of file names listed under it. One file can appear under
	 * several industries.
	 */
	protected HashMap<String, Set<String>>	multiMap	= new HashMap<String, Set<String>>();

	public int sizeTemplateInfos()
	{
		return map.size();
	}

	public Collection<TemplateInfo> templateInfos()
	{
		return map.values();
	}

	public Set<String> files()
	{
		return map.keySet();
	}

	public Set<String> industries()
	{
		return multiMap.keySet();
	}

	public TemplateInfo get(String fileName)
	{
		return map.get(fileName);
	}

	public TemplateInfo put(String fileName, TemplateInfo info)
	{
		return map.put(fileName, info);
	}

	public Set<String> find(String industry)
	{
		// Returns null for an industry that has no entry.
		return multiMap.get(industry);
	}

	public Set<String> putIndustry(String industry, Set<String> fileNames)
	{
		return multiMap.put(industry, fileNames);
	}

	/**
	 * The industry must already have a set, created by putIndustry(industry) or the set overload.
	 * The file is added to that same set object.
	 */
	public boolean putIndustry(String industry, String fileName)
	{
		Set<String> set = multiMap.get(industry);
		return set.add(fileName);
	}
	
	/**
	 * Creates an empty set only when the industry has none, so an existing set and its files are
	 * kept.
	 */
	public boolean putIndustry(String industry)
	{
		Set<String> set = multiMap.get(industry);
		if (set == null)
			multiMap.put(industry, new HashSet<String>());
		return false;
	}

	/**
	 * Drops the file from every industry's set before removing its info. Iterating over a copy of
	 * the keys keeps the loop apart from the map's live key view.
	 */
	public TemplateInfo remove(String fileName)
	{
		Set<String> keySet = multiMap.keySet();
		for (Object industry : keySet.toArray())
		{
			Set<String> fileNames = multiMap.get(industry);
			if (fileNames.contains(fileName))
				fileNames.remove(fileName);
		}
		return map.remove(fileName);
	}

	/**
	 * Requires the industry to exist. A file that is not in its set leaves the set unchanged.
	 */
	public void removeFromIndustry(String industry, String fileName)
	{
		Set<String> fileNames = multiMap.get(industry);
		if (fileNames.contains(fileName))
			fileNames.remove(fileName);
	}

	public Set<String> removeIndustry(String industry)
	{
		return multiMap.remove(industry);
	}

	/**
	 * Writes one TEMPLATE per file, with FILE followed by the TEMPLATEINFO markup, then one
	 * INDUSTRY per industry with its NAME and FILE list. This is the layout parseXML reads.
	 */
	public String toXML()
	{
		String xml = "<" + ROOT + ">";
		for (String key : map.keySet())
		{
			TemplateInfo info = map.get(key);
			xml += ("<" + TEMPLATE + ">");
			xml += ("<" + FILE + ">" + key + "</" + FILE + ">");
			xml += info.toXML();
			xml += ("</" + TEMPLATE + ">");
		}

		for (String industry : multiMap.keySet())
		{
			Set<String> set = multiMap.get(industry);
			xml += ("<INDUSTRY><" + TemplateInfo.NAME + ">" + industry + "</" + TemplateInfo.NAME + ">");
			for (String file : set)
			{
				xml += ("<" + FILE + ">" + file + "</" + FILE + ">");
			}
			xml += ("</INDUSTRY>");
		}
		xml += "</" + ROOT + ">";

		return xml;
	}

	/**
	 * Adds to the existing maps rather than clearing them, replacing any entry with the same file
	 * name or industry. A non-null site is prefixed to every file name; with site "reports/", the
	 * text a.html is stored as reports/a.html both as a map key and in industry sets.
	 */
	public void parseXML(String site, String xmlInfo) throws ParserException
	{
		boolean bFile = false;
		boolean bIndustry = false;
		boolean bName = false;
		boolean bTemplateInfo;
		String fileName = "";
		String industry = "";
		TemplateInfo info = null;
		Set<String> set = new HashSet<String>();

		Lexer lexer = new Lexer(xmlInfo);
		while (true)
		{
			Node node = lexer.nextNode();
			if (node == null)
				break;

			if (node instanceof Tag)
			{
				Tag tag = (Tag) node;
				String tagName = tag.getTagName();
				if (tagName.equals(FILE))
				{
					if (tag.isEndTag())
						bFile = false;
					else
						bFile = true;
				}

				if (tagName.equals(TEMPLATE))
				{
					if (!tag.isEndTag())
					{
						fileName = "";
						// Each TEMPLATE gets a fresh info object, stored at its end tag under the
						// last FILE name read.
						info = new TemplateInfo();
					}
					else
					{
						map.put(fileName, info);
					}
				}

				if (tagName.equals(TemplateInfo.TEMPLATEINFO))
				{
					if (tag.isEndTag())
						bTemplateInfo = false;
					else
						bTemplateInfo = true;
					// TemplateInfo.parseXML consumes the lexer up to the TEMPLATEINFO end tag.
					// NAME tags inside it therefore never reach this loop and cannot be taken for
					// an industry name.
					if (bTemplateInfo)
						info.parseXML(lexer);
				}

				if (tagName.equals("INDUSTRY"))
				{
					if (tag.isEndTag())
						bIndustry = false;
					else
						bIndustry = true;
					if (tag.isEndTag())
					{
						multiMap.put(industry,  set);
					}
					else
					{
						// A fresh set per INDUSTRY keeps one industry's files out of the next. The
						// set is stored at the end tag under the last NAME text read.
						set = new HashSet<String>();
					}
				}

				if (tagName.equals(TemplateInfo.NAME))
				{
					if (tag.isEndTag())
						bName = false;
					else
						bName = true;
				}
			}

			if (node instanceof TextNode)
			{
				if (bIndustry)
				{
					if (bName)
						industry = node.getText();
				}

				if (bFile)
				{
					if (site == null)
						fileName = node.getText();
					else
						fileName = site + node.getText();
					// FILE text inside an INDUSTRY goes into the current set. Outside an INDUSTRY,
					// it only names the template being read.
					if (bIndustry)
					{
						set.add(fileName);
					}
				}
			}

		}
	}
}
