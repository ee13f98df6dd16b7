package com.ZenmeZa.pws;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.IntHolder;
import com.ZenmeZa.StringDictionary;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.security.Certificate;
import com.ZenmeZa.xfdl.FormNodeP;

import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * <b>ClickWrap is the plug-in provided to pws that handles the details of the
 * clickwrap signature page.</b>
 *
 * <P>This class implements three specific methods: <i>SignForm</i>,
 * <i>SetInfo</i>, and <i>Validate</i>.
 *
 * @see ClickWrap#SignForm
 * @see ClickWrap#SetInfo
 * @see ClickWrap#Validate
 *
 */

public class ClickWrap implements SignatureSupport
{
	// Instance variables
    private Logger theLogger = null;
    private TranslatorUtils theTranslatorUtils = null;

    public ClickWrap(Logger aLogger)
    {
    	theLogger = aLogger;
        theTranslatorUtils = new TranslatorUtils(theLogger);
    }

	/**
	 * <b>SignForm</b>
	 *
	 * <P>This method digitally signs the form with the first certificate
	 * available for the form referenced by the given guid.</P>
	 *
	 * <P>The request parameter may have fields named SIGNPAGE.ANSWER1_TEXT,
	 * SIGNPAGE.ANSWER2_TEXT, SIGNPAGE.ANSWER3_TEXT, SIGNPAGE.ANSWER4_TEXT,
	 * and SIGNPAGE.ANSWER5_TEXT.  These values have the content supplied to
	 * the five separate questions that could be specified for this page.
	 * Any of these values can be empty indicating that the user did not type
	 * anything into the corresponding edit box.</P>
	 *
	 *
	 * @param request Contains the refference to the edit boxes in the signpage
	 * 				  that the user entered thier responses into.
	 * @param form    Reference to the form that is beening signed.
	 * @param guidForm The guid used to dereference the form.
	 * @param param   The translator parameters.
	 * @return null if the form was signed, otherwise an error message.
	 */
	public String SignForm (Hashtable request, FormNodeP form, String guidForm, TranslatorParam param)
    	throws UWIException, IOException, SAXException
	{
        // Declare local variables
		StringDictionary dictionary;
        String answer1 = null;
        String answer2 = null;
        String answer3 = null;
        String answer4 = null;
        String answer5 = null;
        FormNodeP dereferencedForm = null;
        Certificate[] certificateList = null;
        IntHolder error = null;

		// Get the signing certificate
		dereferencedForm = form.dereference (guidForm, 0, 131072);
        certificateList = dereferencedForm.getCertificateList (null, null);

        if (certificateList == null || certificateList.length == 0)
        {
            return new String ("No certificates available to sign the document.");
    }
        else
        {
		// Get the text from the App server environment that was supplied by
		// the user in the edit boxes.
		answer1 = (String)request.get("SIGNPAGE.ANSWER1_TEXT");
		answer2 = (String)request.get("SIGNPAGE.ANSWER2_TEXT");
		answer3 = (String)request.get("SIGNPAGE.ANSWER3_TEXT");
		answer4 = (String)request.get("SIGNPAGE.ANSWER4_TEXT");
		answer5 = (String)request.get("SIGNPAGE.ANSWER5_TEXT");

		
		// Set up the answers for the signing ceremony.  
		dictionary = (StringDictionary)IFSSingleton.getDictionaryManager().create("application/x-stringdictionary");
		dictionary.setStringItem ("SignTime", Long.toString(System.currentTimeMillis() / 1000));
		dictionary.setStringItem ("SkipDialog", "true");
		
		if (answer1 != null)
			dictionary.setStringItem ("Answer1Text", answer1);
		if (answer2 != null)
			dictionary.setStringItem ("Answer2Text", answer2);
		if (answer3 != null)
			dictionary.setStringItem ("Answer3Text", answer3);
		if (answer4 != null)
			dictionary.setStringItem ("Answer4Text", answer4);
		if (answer5 != null)
			dictionary.setStringItem ("Answer5Text", answer5);
		
		dereferencedForm.signForm (certificateList[0], dictionary, error);								   
        return null;
    }
    
	}

	/**
	 * <b>Validate</b>
	 *
	 * <P>This method is used to determine if all the signing questions have
	 * been answered and the echo text has been typed correctly.  If they have
	 * then a null value is returned.  Otherwise a error message is returned
	 * that indicates why some of the responses are not correct.</P>
	 *
	 * <P>The request parameter may have fields named SIGNPAGE.ANSWER1_TEXT,
	 * SIGNPAGE.ANSWER2_TEXT, SIGNPAGE.ANSWER3_TEXT, SIGNPAGE.ANSWER4_TEXT,
	 * SIGNPAGE.ANSWER5_TEXT and SIGNPAGE.ECHO_INPUT. These values have the
	 * content supplied to the separate questions that could be specified for
	 * this page.  Any of these values can be empty indicating that the user
	 * did not type anything into the corresponding edit box.</P>
	 *
	 *
	 * @param param   The translator parameters.
	 * @param parser  The signing page settings holding the questions.
	 * @param request Contains the refference to the edit boxes in the signpage
	 * 				  that the user entered their responses into.
     *
	 * @return	null = All the answers are correct.  <BR>
	 *			string = returns an error message (described above)
	 */
	public String Validate (TranslatorParam param, MimeStringParser parser, Hashtable request) throws UWIException, IOException
     {
        // Declare local variables
		String question1 = null;
		String question2 = null;
		String question3 = null;
		String question4 = null;
		String question5 = null;
		String answer1 = null;
		String answer2 = null;
		String answer3 = null;
		String answer4 = null;
		String answer5 = null;
		String echoPrompt = null;
		String echoText = null;
		String echoInput = null;
		String error = null;

		// Get the questions and answers
		question1 = parser.FindKey ("question1Text", null);
		question2 = parser.FindKey ("question2Text", null);
		question3 = parser.FindKey ("question3Text", null);
		question4 = parser.FindKey ("question4Text", null);
		question5 = parser.FindKey ("question5Text", null);
		echoPrompt = parser.FindKey ("echoPrompt", null);
		echoText = parser.FindKey ("echoText", null);

		// The echo text must be normalized before it is compared
		if (echoText != null)
			echoText = theTranslatorUtils.RemoveExtraWhitespace (echoText);

		// Get the text from the App server environment that was supplied by
		// the user in the edit boxes.
		answer1 = (String)request.get("SIGNPAGE.ANSWER1_TEXT");
		answer2 = (String)request.get("SIGNPAGE.ANSWER2_TEXT");
		answer3 = (String)request.get("SIGNPAGE.ANSWER3_TEXT");
		answer4 = (String)request.get("SIGNPAGE.ANSWER4_TEXT");
		answer5 = (String)request.get("SIGNPAGE.ANSWER5_TEXT");
		echoInput = (String)request.get("SIGNPAGE.ECHO_INPUT");

		echoInput = theTranslatorUtils.RemoveExtraWhitespace (echoInput);

		// Check that the first question has been answered
		if ((question1 != null) && (question1.length() > 0))
        {
			if ((answer1 == null) || (answer1.length() == 0))
            {
				// Create a error message that can be used in a alert message box
				error = "An answer must be provided for the question:\\n" + question1;
				return error;
			}
        }

		// Check that the second question has been answered
		if ((question2 != null) && (question2.length() > 0))
        {
			if ((answer2 == null) || (answer2.length() == 0))
            {
				// Create a error message that can be used in a alert message box
				error = "An answer must be provided for the question:\\n" + question2;
				return error;
			}
    }

		// Check that the third question has been answered
		if ((question3 != null) && (question3.length() > 0))
        {
			if ((answer3 == null) || (answer3.length() == 0))
            {
				// Create a error message that can be used in a alert message box
                error = "An answer must be provided for the question:\\n" + question3;
                return error;
			}
        }
        
		// Check that the fourth question has been answered
		if ((question4 != null) && (question4.length() > 0))
        {
			if ((answer4 == null) || (answer4.length() == 0))
            {
				// Create a error message that can be used in a alert message box
				error = "An answer must be provided for the question:\\n" + question4;
				return error;
            }
            }

		// Check that the fifth question has been answered
		if ((question5 != null) && (question5.length() > 0))
        {
			if ((answer5 == null) || (answer5.length() == 0))
            {
				// Create a error message that can be used in a alert message box
				error = "An answer must be provided for the question:\\n" + question5;
				return error;
                }
                }

		// Check that the echo text was typed in correctly
		if ((echoPrompt != null) && (echoPrompt.length() > 0) &&
			(echoText != null) && (echoText.length() > 0))
        {

			if ((echoInput == null) || (echoInput.length() == 0) ||
				 (echoInput.compareToIgnoreCase(echoText) != 0))
            {
				// Create a error message that can be used in a alert message box
				error = "The text you have entered does not match this " +
						"phrase:\\n\"" + echoText + "\"";

			// The error message must have the embedded double quotes escaped
			// before it can be returned
			error = theTranslatorUtils.replace (error, '\"', "\\\"");
				return error;
		}
        }

        return null;
	}

	/**
	 * <b>SetInfo</b>
	 *
	 * <P>This method takes the specific text (supplied as parameters) and
	 * updates the SIGNPAGE page of the form, showing the items that have
	 * text and laying them out one below the other, followed by the Accept
	 * and Reject buttons.</P>
	 *
	 * @param form	  The form whose SIGNPAGE page is set up.
	 * @param params  The values that determine the SIGNPAGE page settings for
	 * this class type.
	 */
	public void SetInfo (FormNodeP form, MimeStringParser params) throws UWIException
    {
    	// FormNodeP coordinate layout information
    	String value;
    	String fontName;
    	int fontSize;
    	int nextTop;
		int padding = 8;


    	// Declare local variables
    	final String SAMPLE_QUESTION = "Wq&#x0D;&#x0A;Wq&#x0D;&#x0A;Wq";
    	final String SAMPLE_TEXT = "Wq&#x0D;&#x0A;Wq&#x0D;&#x0A;Wq&#x0D;&#x0A;Wq&#x0D;&#x0A;Wq&#x0D;&#x0A;nWq&#x0D;&#x0A;Wq";
    	String title = params.FindKey ("titleText", "Click-Wrap Signing Ceremony");
    	String mainPrompt = params.FindKey ("mainPrompt", null);
    	String mainText = params.FindKey ("mainText", null);
    	String question1 = params.FindKey ("question1Text", null);
    	String answer1 = params.FindKey ("answer1Text");
    	String question2 = params.FindKey ("question2Text", null);
    	String answer2 = params.FindKey ("answer2Text");
    	String question3 = params.FindKey ("question3Text", null);
    	String answer3 = params.FindKey ("answer3Text");
    	String question4 = params.FindKey ("question4Text", null);
    	String answer4 = params.FindKey ("answer4Text");
    	String question5 = params.FindKey ("question5Text", null);
    	String answer5 = params.FindKey ("answer5Text");
    	String echoPrompt = params.FindKey ("echoPrompt", null);
    	String echoText = params.FindKey ("echoText", null);
    	String buttonPrompt = params.FindKey ("buttonPrompt",
    		"Click the Accept button to sign.");
    	String acceptText = params.FindKey ("acceptText", "Accept");
    	String rejectText = params.FindKey ("rejectText", "Not Accept");
    	
        // Get the information required to layout the sign page
        fontName = form.getLiteralByRef ("SIGNPAGE.global.fontinfo[0]", 0);
        value = form.getLiteralByRef ("SIGNPAGE.global.fontinfo[1]", 0);
        fontSize = Integer.parseInt (value);
        value = form.getLiteralByRef ("SIGNPAGE.MAIN_PROMPT.itemlocation[0][2]", 0);
        nextTop = Integer.parseInt (value);

        // Set the title
        form.setLiteralByRef ("SIGNPAGE.TITLE_TEXT.value", 0, title);

        // Load the warning message for the user
        if ((mainPrompt != null) && (mainPrompt.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.MAIN_PROMPT.value", 0, mainPrompt);
            form.setLiteralByRef ("SIGNPAGE.MAIN_PROMPT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.MAIN_PROMPT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // load the big text block
        if ((mainText != null) && (mainText.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.MAIN_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.MAIN_TEXT.value", 0, mainText);
            form.setLiteralByRef ("SIGNPAGE.MAIN_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.MAIN_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // load question block #1
        if ((question1 != null) && (question1.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.QUESTION1_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.QUESTION1_TEXT.value", 0, question1);
            form.setLiteralByRef ("SIGNPAGE.QUESTION1_TEXT.visible", 0, "on");
            form.setLiteralByRef ("SIGNPAGE.ANSWER1_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ANSWER1_TEXT.value", 0, answer1);
            form.setLiteralByRef ("SIGNPAGE.ANSWER1_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.QUESTION1_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // load question block #2
        if ((question2 != null) && (question2.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.QUESTION2_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.QUESTION2_TEXT.value", 0, question2);
            form.setLiteralByRef ("SIGNPAGE.QUESTION2_TEXT.visible", 0, "on");
            form.setLiteralByRef ("SIGNPAGE.ANSWER2_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ANSWER2_TEXT.value", 0, answer2);
            form.setLiteralByRef ("SIGNPAGE.ANSWER2_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.QUESTION2_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // load question block #3
        if ((question3 != null) && (question3.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.QUESTION3_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.QUESTION3_TEXT.value", 0, question3);
            form.setLiteralByRef ("SIGNPAGE.QUESTION3_TEXT.visible", 0, "on");
            form.setLiteralByRef ("SIGNPAGE.ANSWER3_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ANSWER3_TEXT.value", 0, answer3);
            form.setLiteralByRef ("SIGNPAGE.ANSWER3_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.QUESTION3_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // load question block #4
        if ((question4 != null) && (question4.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.QUESTION4_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.QUESTION4_TEXT.value", 0, question4);
            form.setLiteralByRef ("SIGNPAGE.QUESTION4_TEXT.visible", 0, "on");
            form.setLiteralByRef ("SIGNPAGE.ANSWER4_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ANSWER4_TEXT.value", 0, answer4);
            form.setLiteralByRef ("SIGNPAGE.ANSWER4_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.QUESTION4_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // load question block #5
        if ((question5 != null) && (question5.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.QUESTION5_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.QUESTION5_TEXT.value", 0, question5);
            form.setLiteralByRef ("SIGNPAGE.QUESTION5_TEXT.visible", 0, "on");
            form.setLiteralByRef ("SIGNPAGE.ANSWER5_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ANSWER5_TEXT.value", 0, answer5);
            form.setLiteralByRef ("SIGNPAGE.ANSWER5_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.QUESTION5_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // Load the prompt text and the text that must be echoed by the user
        if ((echoPrompt != null) && (echoPrompt.length() > 0) &&
            (echoText != null) && (echoText.length() > 0))
        {
            form.setLiteralByRef ("SIGNPAGE.ECHO_PROMPT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ECHO_PROMPT.value", 0, echoPrompt);
            form.setLiteralByRef ("SIGNPAGE.ECHO_PROMPT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.ECHO_PROMPT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
            form.setLiteralByRef ("SIGNPAGE.ECHO_TEXT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ECHO_TEXT.value", 0, "\"" + echoText + "\"");
            form.setLiteralByRef ("SIGNPAGE.ECHO_TEXT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.ECHO_TEXT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
            form.setLiteralByRef ("SIGNPAGE.ECHO_INPUT.itemlocation[0][2]", 0, Integer.toString(nextTop));
            form.setLiteralByRef ("SIGNPAGE.ECHO_INPUT.visible", 0, "on");
            value = form.getLiteralByRef ("SIGNPAGE.ECHO_INPUT.itemlocation[1][2]", 0);
            nextTop += Integer.parseInt (value);
            nextTop += padding;
        }

        // Specify where the buttons are placed
        form.setLiteralByRef ("SIGNPAGE.BUTTON_PROMPT.itemlocation[0][2]", 0, Integer.toString(nextTop));
        form.setLiteralByRef ("SIGNPAGE.BUTTON_PROMPT.value", 0, buttonPrompt);
        value = form.getLiteralByRef ("SIGNPAGE.BUTTON_PROMPT.itemlocation[1][2]", 0);
        nextTop += Integer.parseInt (value);
        nextTop += padding * 2;

        // Button layout values
        int rejectTextWidth = 0;
        int measuredWidth = 0;
        int version = 0;
        int signLeftX;
        int signRightX;
        int signMiddleX;
        int acceptLeftX;
        int acceptWidth;
        int rejectLeftX;
        int rejectWidth;
        int buttonWidth = 0;
        int buttonGap = 8;

        version = form.getFormVersion();

        // Measure and adjust components
        measuredWidth = TranslatorUtils.StringMeasureLength (fontName, fontSize, version, acceptText);

        // See if we have to widen the button spaces
        rejectTextWidth = TranslatorUtils.StringMeasureLength (fontName, fontSize, version, rejectText);
        if (rejectTextWidth > measuredWidth)
        {
        	measuredWidth = rejectTextWidth;
        }

        // Both buttons get the width of the wider text plus some padding
        buttonWidth = measuredWidth + padding;

        // Get the horizontal extent of the title box
        value = form.getLiteralByRef ("SIGNPAGE.TITLEBOX.itemlocation[0][1]", 0);
        signLeftX = Integer.parseInt (value);
        value = form.getLiteralByRef ("SIGNPAGE.TITLEBOX.itemlocation[1][1]", 0);
        signRightX = signLeftX + Integer.parseInt (value);
        signMiddleX = (signRightX - signLeftX) / 2 + signLeftX;

        // The Accept button ends just left of the middle, without passing the left edge
        acceptWidth = buttonWidth < (signMiddleX - buttonGap / 2 - signLeftX)
            ? buttonWidth : (signMiddleX - buttonGap / 2 - signLeftX);
        acceptLeftX = signMiddleX - buttonGap / 2 - acceptWidth;

        // The Reject button starts just right of the middle, without passing the right edge
        rejectLeftX = signMiddleX + buttonGap / 2;
        rejectWidth = buttonWidth < (signRightX - rejectLeftX)
            ? buttonWidth : (signRightX - rejectLeftX);

        // Position the items on the screen based on width and hieght
        form.setLiteralByRef ("SIGNPAGE.ACCEPT.value", 0, acceptText);
        form.setLiteralByRef ("SIGNPAGE.REJECT.value", 0, rejectText);

        // Position the buttons in a pleasing way
        form.setLiteralByRef ("SIGNPAGE.ACCEPT.itemlocation[0][2]", 0, Integer.toString(nextTop));
        form.setLiteralByRef ("SIGNPAGE.REJECT.itemlocation[0][2]", 0, Integer.toString(nextTop));

        // Set the starting the X locations of the buttons
        form.setLiteralByRef ("SIGNPAGE.ACCEPT.itemlocation[0][1]", 0, Integer.toString(acceptLeftX));
        form.setLiteralByRef ("SIGNPAGE.REJECT.itemlocation[0][1]", 0, Integer.toString(rejectLeftX));

        // Set the widths of the buttons
        form.setLiteralByRef ("SIGNPAGE.ACCEPT.itemlocation[1][1]", 0, Integer.toString(acceptWidth));
        form.setLiteralByRef ("SIGNPAGE.REJECT.itemlocation[1][1]", 0, Integer.toString(rejectWidth));
    }

}  /*==== END OF FILE ====*/
