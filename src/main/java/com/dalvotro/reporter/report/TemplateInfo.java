/*
 * Holds the descriptive metadata of one report template (name, category, short description and
 * three float versions) and converts it to and from a small tag-based markup. The load methods
 * read text and hand it to parseXML, which walks the htmlparser Lexer's nodes and fills the
 * fields. toXML builds the same markup back, and the save methods and getInputStream all send its
 * output on. The Lexer overload of parseXML stops at the closing TEMPLATEINFO tag, so an enclosing
 * parser can pass its own lexer in and keep reading afterwards.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.StringIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.ParserException;

public class TemplateInfo
{
	/**
	 * Element names in the template-info markup. Tag names from the lexer are compared exactly
	 * against these uppercase strings. ISCOMPATIBLE is only written as an attribute by toXML and
	 * is never read back.
	 */
	static final String		TEMPLATEINFO		= "TEMPLATEINFO";
	static final String		NAME				= "NAME";
	static final String		CATEGORY			= "CATEGORY";
	static final String		SHORTDESCRIPTION	= "SHORTDESCRIPTION";
	static final String		VERSION				= "VERSION";
	static final String		REPORTERVERSION		= "REPORTERVERSION";
	static final String		ISCOMPATIBLE		= "iscompatible";
	static final String		MOBILEVERISON		= "MOBILEVERISON";

	String					category;
	float					templateVersion;
	float					reporterVersion;
	float					moblleVersion;
	String					name;
	String					shortDescription;

	/**
	 * Starts with empty strings and zero versions. parseXML appends to the string fields, so these
	 * starting values become the prefix of any parsed text.
	 */
	public TemplateInfo()
	{
		category = "";
		templateVersion = 0.0f;
		reporterVersion = 0.0f;
		moblleVersion = 0.0f;
		name = "";
		shortDescription = "";
	}

	public TemplateInfo(String xmlInfo) throws ParserException
	{
		this();
		parseXML(xmlInfo);
	}

	/**
	 * Reads the stream as text via StringIO.readFully and parses it into this object. It returns
	 * true whenever no exception is thrown.
	 */
	public boolean load(InputStream in) throws IOException, ParserException
	{
		String xmlInfo = StringIO.readFully(in);
		parseXML(xmlInfo);
		return true;
	}

	public boolean load(File in) throws IOException, ParserException
	{
		String xmlInfo = StringIO.readFully(in);
		parseXML(xmlInfo);
		return true;
	}

	/**
	 * Writes toXML() encoded as UTF-8 and leaves the stream open for the caller. save(File), by
	 * contrast, closes the stream it opens itself.
	 */
	public boolean save(OutputStream out) throws IOException
	{
		String xmlInfo = toXML();
		out.write(xmlInfo.getBytes(Charset.forName("UTF-8")));
		return true;
	}

	public boolean save(File out) throws IOException
	{
		try (FileOutputStream outS = new FileOutputStream(out))
		{
			return save(outS);
		}
	}
	
	public InputStream getInputStream()
	{
		return StringIO.getInputStreamFromString(toXML());
	}

	public void parseXML(String xmlInfo) throws ParserException
	{
		Lexer lexer = new Lexer(xmlInfo);
		parseXML(lexer);
	}

	/**
	 * Shares the lexer with the caller and returns right after the TEMPLATEINFO end tag. A caller
	 * such as TemplateMap.parseXML can then continue reading from that position; without that end
	 * tag it reads to the end of the input.
	 */
	public void parseXML(Lexer lexer) throws ParserException
	{
		// Each flag is true between the start and end tag of one field. The text nodes in between
		// are routed to that field, so the fields may come in any order.
		boolean bShort = false;
		boolean bName = false;
		boolean brV = false;
		boolean bmV = false;
		boolean btV = false;
		boolean bCat = false;

		while (true)
		{
			Node node = lexer.nextNode();
			if (node == null)
				break;
			if (node instanceof Tag)
			{
				Tag tag = (Tag) node;

				String tagName = tag.getTagName();
				if (tagName.equals(TEMPLATEINFO))
				{
					if (tag.isEndTag())
						break;
				}

				if (tagName.equals(CATEGORY))
				{
					if (tag.isEndTag())
						bCat = false;
					else
						bCat = true;
				}

				if (tagName.equals(SHORTDESCRIPTION))
				{
					if (tag.isEndTag())
						bShort = false;
					else
						bShort = true;
				}

				if (tagName.equals(NAME))
				{
					if (tag.isEndTag())
						bName = false;
					else
						bName = true;
				}

				if (tagName.equals(VERSION))
				{
					if (tag.isEndTag())
						btV = false;
					else
						btV = true;
				}

				if (tagName.equals(REPORTERVERSION))
				{
					if (tag.isEndTag())
						brV = false;
					else
						brV = true;
				}

				if (tagName.equals(MOBILEVERISON))
				{
					if (tag.isEndTag())
						bmV = false;
					else
						bmV = true;
				}
			}

			if (node instanceof TextNode)
			{
				if (bShort)
				{
					// String fields are appended, so text split across several nodes is joined.
					// Parsing twice into the same object concatenates both values.
					shortDescription += node.getText();
				}

				if (bName)
				{
					name += node.getText();
				}

				if (btV)
				{
					// Versions are overwritten, not appended. Text that is not a number makes
					// Float.parseFloat throw NumberFormatException out of this method.
					templateVersion = Float.parseFloat(node.getText());
				}

				if (brV)
				{
					reporterVersion = Float.parseFloat(node.getText());
				}

				if (bmV)
				{
					moblleVersion = Float.parseFloat(node.getText());
				}

				if (bCat)
				{
					category += node.getText();
				}
			}
		}
	}

	public String toXML()
	{
		String templateInfo = "<" + TEMPLATEINFO + ">\n"; 
				
		templateInfo += "<" + VERSION + ">" + Float.toString(getTemplateVersion()) + "</" + VERSION + ">\n";
		
		// A zero reporter version is marked iscompatible="false" and any other value gets "true".
		// For example, 2.5f gives <REPORTERVERSION iscompatible="true">2.5</REPORTERVERSION>.
		if (getReporterVersion() != 0f)
			templateInfo += "<" + REPORTERVERSION + " " + ISCOMPATIBLE + "=\"true\"" + ">" + Float.toString(getReporterVersion()) + "</" + REPORTERVERSION + ">\n"; 
		else
			templateInfo += "<" + REPORTERVERSION + " " + ISCOMPATIBLE + "=\"false\"" + ">" + Float.toString(getReporterVersion()) + "</" + REPORTERVERSION + ">\n";
		
		// Same rule for the mobile version: 0.0f is written as iscompatible="false" with text 0.0,
		// which parseXML reads back as zero.
		if (getMoblleVersion() != 0f)
			templateInfo += "<" + MOBILEVERISON + " " + ISCOMPATIBLE + "=\"true\"" + ">" + Float.toString(getMoblleVersion()) + "</" + MOBILEVERISON + ">\n"; 
		else
			templateInfo += "<" + MOBILEVERISON + " " + ISCOMPATIBLE + "=\"false\"" +  ">" + Float.toString(getMoblleVersion()) + "</" + MOBILEVERISON + ">\n";
	
		// The text fields are written after the versions. parseXML does not depend on this order,
		// since it switches on each tag name.
		templateInfo += "<" + NAME + ">" + getName() + "</" + NAME + ">\n"; 
		templateInfo += "<" + CATEGORY + ">" + getCategory() + "</" + CATEGORY + ">\n"; 
		templateInfo += "<" + SHORTDESCRIPTION + ">" + getShortDescription() + "</" + SHORTDESCRIPTION + ">\n"; 
		
		templateInfo += "</" + TEMPLATEINFO + ">\n"; 
		
		return templateInfo; 
	}

	public float getTemplateVersion()
	{
		return templateVersion;
	}

	public void setTemplateVersion(float templateVersion)
	{
		this.templateVersion = templateVersion;
	}

	public float getReporterVersion()
	{
		return reporterVersion;
	}

	public void setReporterVersion(float reporterVersion)
	{
		this.reporterVersion = reporterVersion;
	}

	public float getMoblleVersion()
	{
		return moblleVersion;
	}

	public void setMoblleVersion(float moblleVersion)
	{
		this.moblleVersion = moblleVersion;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}
}
