<?xml version="1.0" encoding="UTF-8"?>
<!--
	The page that the Translator sends for a pre-processed form (PreProcessor.getResultDataStream),
	shared by the five master sheets 60/61/62/64/65. Names are matched by local name, so the same
	sheet reads every XFDL version's namespace. Items carry pf_id (their reference) and the pf_*
	options of CustomOptionCreator; the parameters are those of XSLTParams.toJDParamSet.

	The page posts back to filterLocation (the portlet's action URL in portlet mode): <uriPrefix>Action,
	<uriPrefix>FormInstance, <uriPrefix>Page, <uriPrefix>DirtyFlag, <uriPrefix>FormName, TriggerItem
	(and SigButtonSID on the signing ceremony), each item's value under its pf_id (radio buttons under
	PAGE.group with the item reference as value; lists and popups with the chosen cell's reference).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">

	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:param name="theFormInstance" select="''"/>
	<xsl:param name="filterLocation" select="''"/>
	<xsl:param name="theContactFrequency" select="0"/>
	<xsl:param name="theResultMessage" select="''"/>
	<xsl:param name="theSigButtonSID" select="''"/>
	<xsl:param name="browserIsNetscape" select="false()"/>
	<xsl:param name="userOS" select="''"/>
	<xsl:param name="resourceLocation" select="''"/>
	<xsl:param name="forwarderLocation" select="''"/>
	<xsl:param name="pageToSend" select="''"/>
	<xsl:param name="currPage" select="''"/>
	<xsl:param name="isDebug" select="'false'"/>
	<xsl:param name="debugWindowText" select="''"/>
	<xsl:param name="aboutBoxText" select="''"/>
	<xsl:param name="aboutBoxTextBelow" select="''"/>
	<xsl:param name="title" select="''"/>
	<xsl:param name="theFormName" select="''"/>
	<xsl:param name="allowPrinting" select="'false'"/>
	<xsl:param name="portletMode" select="'false'"/>
	<xsl:param name="portletUpdateAction" select="''"/>
	<xsl:param name="portletWidth" select="''"/>
	<xsl:param name="portletHeight" select="''"/>
	<xsl:param name="uriPrefix" select="'pws'"/>
	<xsl:param name="dirtyFlag" select="'false'"/>
	<xsl:param name="otherPagesContainMandatory" select="false()"/>
	<xsl:param name="browserWarnLevel" select="''"/>
	<xsl:param name="browserWarnMessage" select="''"/>
	<xsl:param name="exemptBrowsers" select="''"/>

	<!-- pages: the root's children but the form-global page; only pageToSend when it is given -->
	<xsl:variable name="allPages" select="/*/*[not(@sid = 'global')]"/>
	<!-- on the signing ceremony, not the empty SIGNPAGE left in place once the form is signed -->
	<xsl:variable name="pages" select="$allPages[@sid = $pageToSend or $pageToSend = ''][not($ceremony) or *[@pf_id][not(@sid = 'global')]]"/>
	<xsl:variable name="ceremony" select="$theSigButtonSID != ''"/>
	<xsl:variable name="formGlobal" select="/*/*[@sid = 'global']/*[@sid = 'global']"/>
	<xsl:variable name="thePage">
		<xsl:choose>
			<xsl:when test="$currPage != ''"><xsl:value-of select="$currPage"/></xsl:when>
			<xsl:when test="$pageToSend != ''"><xsl:value-of select="$pageToSend"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="$pages[1]/@sid"/></xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="postLocation">
		<xsl:choose>
			<xsl:when test="$portletMode = 'true' and $portletUpdateAction != ''"><xsl:value-of select="$portletUpdateAction"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="$filterLocation"/></xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="sep">
		<xsl:choose>
			<xsl:when test="contains($filterLocation, '?')">&amp;</xsl:when>
			<xsl:otherwise>?</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$portletMode = 'true'">
				<xsl:call-template name="content"/>
			</xsl:when>
			<xsl:otherwise>
				<!-- a whole page in standards mode; a portlet gets the fragment alone -->
				<xsl:text disable-output-escaping="yes">&lt;!DOCTYPE html&gt;&#10;</xsl:text>
				<html>
					<head>
						<title><xsl:value-of select="$title"/></title>
					</head>
					<body>
						<xsl:call-template name="content"/>
					</body>
				</html>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="content">
		<style type="text/css">
			.pwsPage { position: relative; margin: 0 0 12px 0; border: 1px solid #999; }
			.pwsToolbar { position: relative; border-bottom: 1px solid #999; }
			.pwsItem { position: absolute; box-sizing: border-box; overflow: hidden; }
			.pwsItem input, .pwsItem select, .pwsItem textarea, .pwsItem button { box-sizing: border-box; margin: 0; font: inherit; }
			.pwsText { white-space: pre-wrap; }
			#pwsMenu { padding: 4px; background: #eee; border: 1px solid #999; margin-bottom: 6px; }
			#pwsMessage { white-space: pre-wrap; padding: 6px; margin-bottom: 6px; border: 1px solid #c00; background: #fee; }
			#pwsAttachments, #pwsAbout, #pwsDebug { border: 1px solid #999; background: #f8f8f8; padding: 6px; margin-bottom: 6px; }
		</style>

		<xsl:if test="$theResultMessage != ''">
			<div id="pwsMessage"><xsl:value-of select="$theResultMessage"/></div>
		</xsl:if>

		<xsl:if test="not($ceremony)">
			<xsl:call-template name="menu"/>
		</xsl:if>

		<form id="pwsForm" name="pwsForm" method="post" accept-charset="UTF-8" action="{$postLocation}"
			onsubmit="return false;" onchange="pwsDirty();"
			data-prefix="{$uriPrefix}" data-filter="{$filterLocation}" data-page="{$thePage}"
			data-contact="{$theContactFrequency}">
			<!-- a portlet keeps the posted body whole and replays it to the Translator (ZenmeZaPortlet, PWSForwarder);
			     submit and done go to data-submit, whose PortletModeSubmit asks the portlet to do so in the action,
			     so that the submitted form reaches its application;
			     print and save, whose answers are no portlet content, go to data-filter -->
			<xsl:if test="$portletMode = 'true'">
				<xsl:attribute name="enctype">multipart/form-data</xsl:attribute>
				<xsl:attribute name="data-submit">
					<xsl:value-of select="$postLocation"/>
					<xsl:choose>
						<xsl:when test="contains($postLocation, '?')">&amp;</xsl:when>
						<xsl:otherwise>?</xsl:otherwise>
					</xsl:choose>
					<xsl:value-of select="concat($uriPrefix, 'PortletModeSubmit=true')"/>
				</xsl:attribute>
			</xsl:if>
			<input type="hidden" name="{$uriPrefix}Action" value=""/>
			<input type="hidden" name="{$uriPrefix}FormInstance" value="{$theFormInstance}"/>
			<input type="hidden" name="{$uriPrefix}Page" value="{$thePage}"/>
			<input type="hidden" name="{$uriPrefix}DirtyFlag" value="{$dirtyFlag}"/>
			<!-- the Translator URL-encodes the name it reads: the page posts it back decoded -->
			<input type="hidden" name="{$uriPrefix}FormName" value="{java:java.net.URLDecoder.decode(string($theFormName))}"/>
			<input type="hidden" name="TriggerItem" value=""/>
			<xsl:if test="$ceremony">
				<input type="hidden" name="SigButtonSID" value="{$theSigButtonSID}"/>
			</xsl:if>
			<xsl:apply-templates select="$pages" mode="page"/>
			<!-- ClickWrap.Validate reads every ceremony field, the hidden ones too -->
			<xsl:for-each select="$pages[$ceremony]/*[local-name() = 'field'][@pf_id][*[local-name() = 'visible'] = 'off']">
				<input type="hidden" name="{@pf_id}" value="{*[local-name() = 'value']}"/>
			</xsl:for-each>
		</form>

		<!-- display, extract and remove of an enclosure; remove answers into the pop-up -->
		<form id="pwsFileForm" method="post" action="{$filterLocation}" style="display:none">
			<xsl:if test="$portletMode = 'true'"><xsl:attribute name="enctype">multipart/form-data</xsl:attribute></xsl:if>
			<input type="hidden" name="{$uriPrefix}Action" value=""/>
			<input type="hidden" name="{$uriPrefix}FormInstance" value="{$theFormInstance}"/>
			<input type="hidden" name="{$uriPrefix}FileName" value=""/>
			<input type="hidden" name="{$uriPrefix}DataGroup" value=""/>
		</form>

		<xsl:call-template name="attachments"/>

		<xsl:if test="$isDebug = 'true'">
			<div id="pwsDebug"><b>Debug</b><pre id="pwsDebugText"></pre></div>
		</xsl:if>

		<xsl:call-template name="script"/>
	</xsl:template>

	<!-- the viewer's menu: pf_ufv_menu_settings of the page (inherited from the form) -->
	<xsl:template name="menu">
		<xsl:variable name="pageMenu" select="$pages[1]/*[@sid = 'global']/*[local-name() = 'pf_ufv_menu_settings']"/>
		<xsl:variable name="menu" select="$pageMenu | $formGlobal/*[local-name() = 'pf_ufv_menu_settings'][not($pageMenu)]"/>
		<xsl:variable name="open" select="string($menu/*[local-name() = 'open'])"/>
		<xsl:variable name="save" select="string($menu/*[local-name() = 'save'])"/>
		<xsl:variable name="print" select="string($menu/*[local-name() = 'print'])"/>
		<xsl:variable name="refresh" select="string($menu/*[local-name() = 'refresh'])"/>
		<div id="pwsMenu">
			<xsl:if test="$open != 'hidden'">
				<form id="pwsOpenForm" method="post" enctype="multipart/form-data" action="{$filterLocation}{$sep}{$uriPrefix}Action=open" style="display:inline">
					<input type="file" name="openFilePicker">
						<xsl:if test="$open = 'off'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
					</input>
					<button type="submit">
						<xsl:if test="$open = 'off'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
						<xsl:text>Open</xsl:text>
					</button>
				</form>
				<xsl:text> </xsl:text>
			</xsl:if>
			<xsl:if test="$save != 'hidden'">
				<button type="button" id="pwsSave" onclick="pwsSubmit('save', 'TOOLBELT_SAVE');">
					<xsl:if test="$save = 'off'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
					<xsl:text>Save</xsl:text>
				</button>
				<xsl:text> </xsl:text>
			</xsl:if>
			<xsl:if test="$print != 'hidden' and $allowPrinting = 'true'">
				<button type="button" id="pwsPrint" onclick="pwsSubmit('print', '', '_blank');">
					<xsl:if test="$print = 'off'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
					<xsl:text>Print</xsl:text>
				</button>
				<xsl:text> </xsl:text>
			</xsl:if>
			<xsl:if test="$refresh != 'hidden'">
				<button type="button" id="pwsRefresh" onclick="pwsSubmit('refresh', '');">
					<xsl:if test="$refresh = 'off'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
					<xsl:text>Refresh</xsl:text>
				</button>
				<xsl:text> </xsl:text>
			</xsl:if>
			<button type="button" onclick="pwsShowAttachments('');">Attachments</button>
			<xsl:text> </xsl:text>
			<button type="button" onclick="pwsToggle('pwsAbout');">About</button>
		</div>
		<div id="pwsAbout" style="display:none">
			<xsl:call-template name="br-text"><xsl:with-param name="text" select="$aboutBoxText"/></xsl:call-template>
			<xsl:if test="$aboutBoxText != ''"><br/></xsl:if>
			<!-- Translator.createHTML writes this one as HTML: <br> breaks and &#x..; character references -->
			<xsl:value-of select="$aboutBoxTextBelow" disable-output-escaping="yes"/>
		</div>
	</xsl:template>

	<!-- the enclosures of the shown pages, and the enclose pop-up's form (as Open, multipart with the action in the
	     address, where a filter's getParameter finds it) -->
	<xsl:template name="attachments">
		<div id="pwsAttachments" style="display:none">
			<b>Attachments</b>
			<table>
				<xsl:for-each select="$pages/*[local-name() = 'data'][@pf_id][not(@pf_id = ../*/*[local-name() = 'pf_image'])]">
					<xsl:variable name="name">
						<xsl:call-template name="basename">
							<xsl:with-param name="path" select="string(*[local-name() = 'filename'])"/>
						</xsl:call-template>
					</xsl:variable>
					<xsl:variable name="file" select="concat(../@sid, '/', @sid, '/', $name)"/>
					<xsl:variable name="group" select="string(*[local-name() = 'datagroup']/*[1])"/>
					<tr>
						<td><xsl:value-of select="$name"/></td>
						<td><xsl:value-of select="$group"/></td>
						<td>
							<button type="button" data-file="{$file}" data-group="{$group}" onclick="pwsFile('display', this);">Display</button>
							<button type="button" data-file="{$file}" data-group="{$group}" onclick="pwsFile('extract', this);">Extract</button>
							<button type="button" data-file="{$file}" data-group="{$group}" onclick="pwsFile('remove', this);">Remove</button>
						</td>
					</tr>
				</xsl:for-each>
			</table>
			<form id="pwsEncloseForm" method="post" enctype="multipart/form-data" action="{$filterLocation}{$sep}{$uriPrefix}Action=enclose" target="pwsEnclose">
				<input type="hidden" name="{$uriPrefix}FormInstance" value="{$theFormInstance}"/>
				<input type="hidden" name="{$uriPrefix}FileName" value=""/>
				<input type="hidden" name="{$uriPrefix}DataGroup" value=""/>
				<input type="file" name="encloseFilePicker"/>
				<xsl:text> </xsl:text>
				<button type="button" onclick="pwsEnclose();">Enclose</button>
				<xsl:text> </xsl:text>
				<button type="button" onclick="doEncloseCancel(false);">Close</button>
			</form>
		</div>
	</xsl:template>

	<!-- one page: its tool bar, then its items placed by pf_boundbox -->
	<xsl:template match="*" mode="page">
		<xsl:variable name="pageGlobal" select="*[@sid = 'global']"/>
		<xsl:variable name="toolbar" select="*[local-name() = 'toolbar'][1]"/>
		<xsl:variable name="items" select="*[@pf_id][not(@sid = 'global')][*[local-name() = 'pf_boundbox']][not(*[local-name() = 'visible'] = 'off')]"/>
		<xsl:variable name="toolbarItems" select="$items[$toolbar][*[local-name() = 'itemlocation']/*[1]/*[1] = 'within' and *[local-name() = 'itemlocation']/*[1]/*[2] = $toolbar/@sid]"/>
		<xsl:variable name="bodyItems" select="$items[count(. | $toolbarItems) != count($toolbarItems)]"/>
		<a name="pws-page-{@sid}" id="pws-page-{@sid}"></a>
		<div class="pwsPage">
			<xsl:attribute name="style">
				<xsl:call-template name="bgcolor"><xsl:with-param name="c" select="$pageGlobal/*[local-name() = 'pf_bgcolor']"/></xsl:call-template>
			</xsl:attribute>
			<xsl:if test="$toolbarItems">
				<div class="pwsToolbar">
					<xsl:attribute name="style">
						<xsl:text>height: </xsl:text>
						<xsl:call-template name="extent"><xsl:with-param name="items" select="$toolbarItems"/><xsl:with-param name="edge" select="'bottom'"/></xsl:call-template>
						<xsl:text>px; </xsl:text>
						<xsl:call-template name="bgcolor"><xsl:with-param name="c" select="$toolbar/*[local-name() = 'pf_bgcolor']"/></xsl:call-template>
					</xsl:attribute>
					<xsl:apply-templates select="$toolbarItems" mode="item"/>
				</div>
			</xsl:if>
			<div class="pwsBody">
				<xsl:attribute name="style">
					<xsl:text>position: relative; height: </xsl:text>
					<xsl:call-template name="extent"><xsl:with-param name="items" select="$bodyItems"/><xsl:with-param name="edge" select="'bottom'"/></xsl:call-template>
					<xsl:text>px; width: </xsl:text>
					<xsl:call-template name="extent"><xsl:with-param name="items" select="$bodyItems"/><xsl:with-param name="edge" select="'right'"/></xsl:call-template>
					<xsl:text>px;</xsl:text>
				</xsl:attribute>
				<xsl:apply-templates select="$bodyItems" mode="item"/>
			</div>
		</div>
	</xsl:template>

	<!-- the largest bottom or right edge of the items' boxes, plus a margin -->
	<xsl:template name="extent">
		<xsl:param name="items"/>
		<xsl:param name="edge"/>
		<xsl:variable name="max">
			<xsl:for-each select="$items/*[local-name() = 'pf_boundbox']">
				<xsl:sort select="number(@y) * number($edge = 'bottom') + number(@x) * number($edge = 'right') + number(@height) * number($edge = 'bottom') + number(@width) * number($edge = 'right')" data-type="number" order="descending"/>
				<xsl:if test="position() = 1">
					<xsl:choose>
						<xsl:when test="$edge = 'bottom'"><xsl:value-of select="number(@y) + number(@height)"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="number(@x) + number(@width)"/></xsl:otherwise>
					</xsl:choose>
				</xsl:if>
			</xsl:for-each>
		</xsl:variable>
		<xsl:choose>
			<xsl:when test="string(number($max)) = 'NaN'">20</xsl:when>
			<xsl:otherwise><xsl:value-of select="number($max) + 4"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- one item: a box at pf_boundbox, its label at pf_labelbox and its widget at pf_widgetbox -->
	<xsl:template match="*" mode="item">
		<xsl:variable name="type" select="local-name()"/>
		<xsl:variable name="bb" select="*[local-name() = 'pf_boundbox']"/>
		<xsl:variable name="lb" select="*[local-name() = 'pf_labelbox']"/>
		<xsl:variable name="label" select="string(*[local-name() = 'label'])"/>
		<div class="pwsItem" id="pwsItem-{@pf_id}">
			<xsl:attribute name="style">
				<xsl:call-template name="box"><xsl:with-param name="b" select="$bb"/></xsl:call-template>
				<xsl:if test="$type = 'box' or $type = 'line'">
					<xsl:call-template name="bgcolor"><xsl:with-param name="c" select="*[local-name() = 'pf_bgcolor']"/></xsl:call-template>
				</xsl:if>
				<xsl:if test="$type = 'box' and number(*[local-name() = 'pf_borderwidth']) &gt; 0">
					<xsl:value-of select="concat('border: ', *[local-name() = 'pf_borderwidth'], 'px solid #000; ')"/>
				</xsl:if>
				<xsl:if test="$type = 'line'">
					<xsl:text>background-color: </xsl:text>
					<xsl:call-template name="color"><xsl:with-param name="c" select="*[local-name() = 'pf_fontcolor']"/><xsl:with-param name="default" select="'#000000'"/></xsl:call-template>
					<xsl:text>; </xsl:text>
				</xsl:if>
			</xsl:attribute>
			<xsl:if test="*[local-name() = 'pf_help'] != ''">
				<xsl:attribute name="title"><xsl:value-of select="*[local-name() = 'pf_help']"/></xsl:attribute>
			</xsl:if>
			<xsl:if test="$label != '' and $type != 'label' and $type != 'button' and $type != 'box' and $type != 'line' and number($lb/@height) &gt; 0">
				<div class="pwsItem pwsText">
					<xsl:attribute name="style">
						<xsl:call-template name="box"><xsl:with-param name="b" select="$lb"/></xsl:call-template>
						<xsl:call-template name="font"><xsl:with-param name="f" select="*[local-name() = 'pf_labelfontinfo']"/></xsl:call-template>
						<xsl:text>color: </xsl:text>
						<xsl:call-template name="color"><xsl:with-param name="c" select="*[local-name() = 'pf_labelfontcolor']"/><xsl:with-param name="default" select="'#000000'"/></xsl:call-template>
						<xsl:text>; </xsl:text>
						<xsl:call-template name="bgcolor"><xsl:with-param name="c" select="*[local-name() = 'pf_labelbgcolor']"/></xsl:call-template>
					</xsl:attribute>
					<xsl:value-of select="$label"/>
				</div>
			</xsl:if>
			<xsl:if test="$type != 'box' and $type != 'line' and $type != 'spacer'">
				<div class="pwsItem">
					<xsl:attribute name="style">
						<xsl:call-template name="box"><xsl:with-param name="b" select="*[local-name() = 'pf_widgetbox']"/></xsl:call-template>
						<xsl:call-template name="font"><xsl:with-param name="f" select="*[local-name() = 'pf_fontinfo']"/></xsl:call-template>
					</xsl:attribute>
					<xsl:apply-templates select="." mode="widget"/>
				</div>
			</xsl:if>
		</div>
	</xsl:template>

	<!-- the widgets, by item type -->
	<xsl:template match="*[local-name() = 'label']" mode="widget">
		<div class="pwsText">
			<xsl:attribute name="style">
				<xsl:text>width: 100%; height: 100%; </xsl:text>
				<xsl:call-template name="colors"/>
				<xsl:call-template name="justify"/>
			</xsl:attribute>
			<xsl:call-template name="image"/>
			<xsl:value-of select="*[local-name() = 'value']"/>
		</div>
	</xsl:template>

	<xsl:template match="*[local-name() = 'field']" mode="widget">
		<xsl:variable name="value" select="string(*[local-name() = 'value'])"/>
		<xsl:choose>
			<xsl:when test="*[local-name() = 'pf_heightmultiline'] = 'true'">
				<textarea name="{@pf_id}">
					<xsl:call-template name="control-attributes"/>
					<xsl:value-of select="$value"/>
				</textarea>
			</xsl:when>
			<xsl:otherwise>
				<input name="{@pf_id}" value="{$value}">
					<xsl:attribute name="type">
						<xsl:choose>
							<xsl:when test="*[local-name() = 'editstate'] = 'writeonly'">password</xsl:when>
							<xsl:otherwise>text</xsl:otherwise>
						</xsl:choose>
					</xsl:attribute>
					<xsl:call-template name="control-attributes"/>
				</input>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="*[local-name() = 'check']" mode="widget">
		<xsl:variable name="on" select="*[local-name() = 'value'] = 'on'"/>
		<input type="checkbox" name="{@pf_id}" value="on">
			<xsl:if test="$on"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
			<xsl:call-template name="control-attributes"/>
		</input>
		<!-- a disabled box posts nothing, which the Translator reads as "off": post its state -->
		<xsl:if test="*[local-name() = 'active'] = 'off' or *[local-name() = 'pf_sigLockCount'] = '1'">
			<input type="hidden" name="{@pf_id}">
				<xsl:attribute name="value">
					<xsl:choose>
						<xsl:when test="$on">on</xsl:when>
						<xsl:otherwise>off</xsl:otherwise>
					</xsl:choose>
				</xsl:attribute>
			</input>
		</xsl:if>
	</xsl:template>

	<xsl:template match="*[local-name() = 'radio']" mode="widget">
		<xsl:variable name="checked" select="*[local-name() = 'pf_checked'] = 'on' or (not(*[local-name() = 'pf_checked']) and *[local-name() = 'value'] = 'on')"/>
		<input type="radio" name="{concat(../@sid, '.', *[local-name() = 'group'])}" value="{@pf_id}">
			<xsl:if test="$checked"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
			<xsl:call-template name="control-attributes"/>
		</input>
	</xsl:template>

	<xsl:template match="*[local-name() = 'popup' or local-name() = 'list']" mode="widget">
		<xsl:variable name="value" select="string(*[local-name() = 'value'])"/>
		<xsl:variable name="ref" select="concat(../@sid, '.', $value)"/>
		<select name="{@pf_id}">
			<xsl:if test="local-name() = 'list'">
				<xsl:attribute name="size">
					<xsl:choose>
						<xsl:when test="number(*[local-name() = 'pf_visiblecellcount']) &gt; 1"><xsl:value-of select="*[local-name() = 'pf_visiblecellcount']"/></xsl:when>
						<xsl:otherwise>2</xsl:otherwise>
					</xsl:choose>
				</xsl:attribute>
			</xsl:if>
			<xsl:call-template name="control-attributes"/>
			<xsl:if test="local-name() = 'popup'">
				<option value=""><xsl:value-of select="*[local-name() = 'label']"/></option>
			</xsl:if>
			<xsl:for-each select="*[local-name() = 'pf_celllist']/*">
				<xsl:variable name="cellRef">
					<xsl:choose>
						<xsl:when test="@pf_id"><xsl:value-of select="@pf_id"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="concat(substring-before(*[local-name() = 'group'], '.'), '.', @sid)"/></xsl:otherwise>
					</xsl:choose>
				</xsl:variable>
				<option value="{$cellRef}">
					<xsl:if test="$value != '' and ($cellRef = $ref or $cellRef = $value)">
						<xsl:attribute name="selected">selected</xsl:attribute>
					</xsl:if>
					<xsl:call-template name="cell-text"/>
				</option>
			</xsl:for-each>
		</select>
	</xsl:template>

	<xsl:template match="*[local-name() = 'combobox']" mode="widget">
		<input type="text" name="{@pf_id}" value="{*[local-name() = 'value']}" list="pwsList-{@pf_id}">
			<xsl:call-template name="control-attributes"/>
		</input>
		<datalist id="pwsList-{@pf_id}">
			<xsl:for-each select="*[local-name() = 'pf_celllist']/*">
				<option>
					<xsl:attribute name="value"><xsl:call-template name="cell-text"/></xsl:attribute>
				</option>
			</xsl:for-each>
		</datalist>
	</xsl:template>

	<xsl:template match="*[local-name() = 'button']" mode="widget">
		<xsl:variable name="type" select="string(*[local-name() = 'pf_type'])"/>
		<xsl:variable name="url" select="string(*[local-name() = 'pf_url'])"/>
		<xsl:variable name="action">
			<xsl:choose>
				<xsl:when test="$ceremony and starts-with($url, '#')">goto</xsl:when>
				<xsl:when test="$ceremony">signdone</xsl:when>
				<xsl:when test="($type = 'pagedone' or $type = 'link' or $type = 'replace') and starts-with($url, '#')">pagedone</xsl:when>
				<xsl:when test="$type = 'submit' or $type = 'done' or $type = 'refresh' or $type = 'signature' or $type = 'save'"><xsl:value-of select="$type"/></xsl:when>
				<xsl:when test="$type = 'print' and $allowPrinting = 'true'">print</xsl:when>
				<xsl:when test="$type = 'enclose' or $type = 'extract' or $type = 'display' or $type = 'remove'">attachments</xsl:when>
				<xsl:when test="($type = 'link' or $type = 'replace') and $url != ''">link</xsl:when>
			</xsl:choose>
		</xsl:variable>
		<button type="button" onclick="pwsButton(this);"
			data-action="{$action}" data-trigger="{@pf_id}" data-url="{$url}"
			data-group="{*[local-name() = 'datagroup']/*[1]}">
			<xsl:attribute name="style">
				<xsl:text>width: 100%; height: 100%; </xsl:text>
				<xsl:call-template name="colors"/>
			</xsl:attribute>
			<xsl:if test="$action = '' or *[local-name() = 'active'] = 'off'">
				<xsl:attribute name="disabled">disabled</xsl:attribute>
			</xsl:if>
			<xsl:call-template name="image"/>
			<xsl:value-of select="*[local-name() = 'value']"/>
		</button>
	</xsl:template>

	<xsl:template match="*" mode="widget"/>

	<!-- helpers -->
	<xsl:template name="control-attributes">
		<xsl:attribute name="style">
			<xsl:text>width: 100%; height: 100%; </xsl:text>
			<xsl:call-template name="colors"/>
			<xsl:call-template name="justify"/>
			<xsl:choose>
				<xsl:when test="number(*[local-name() = 'pf_borderwidth']) &gt; 0">
					<xsl:value-of select="concat('border: ', *[local-name() = 'pf_borderwidth'], 'px inset #ccc; ')"/>
				</xsl:when>
				<xsl:otherwise>border: none; </xsl:otherwise>
			</xsl:choose>
		</xsl:attribute>
		<xsl:if test="*[local-name() = 'active'] = 'off'">
			<xsl:attribute name="disabled">disabled</xsl:attribute>
		</xsl:if>
		<xsl:if test="*[local-name() = 'pf_sigLockCount'] = '1' or *[local-name() = 'editstate'] = 'readonly'">
			<xsl:choose>
				<xsl:when test="local-name() = 'field' or local-name() = 'combobox'">
					<xsl:attribute name="readonly">readonly</xsl:attribute>
				</xsl:when>
				<xsl:otherwise>
					<xsl:attribute name="disabled">disabled</xsl:attribute>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:if>
	</xsl:template>

	<xsl:template name="cell-text">
		<xsl:choose>
			<xsl:when test="string(*[local-name() = 'label']) != ''"><xsl:value-of select="*[local-name() = 'label']"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="*[local-name() = 'value']"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- an item's picture, fetched with GET <uriPrefix>Action=image from the file CustomOptionCreator wrote -->
	<xsl:template name="image">
		<xsl:variable name="img" select="string(*[local-name() = 'pf_image'])"/>
		<xsl:if test="$img != ''">
			<img alt="" src="{concat($filterLocation, $sep, $uriPrefix, 'Action=image&amp;', $uriPrefix, 'FormInstance=', $theFormInstance, '&amp;', $uriPrefix, 'FileName=', translate($img, '.', '/'), '/IMAGE')}"/>
			<xsl:if test="string(*[local-name() = 'value']) != ''"><br/></xsl:if>
		</xsl:if>
	</xsl:template>

	<xsl:template name="box">
		<xsl:param name="b"/>
		<xsl:value-of select="concat('left: ', $b/@x, 'px; top: ', $b/@y, 'px; width: ', $b/@width, 'px; height: ', $b/@height, 'px; ')"/>
	</xsl:template>

	<xsl:template name="font">
		<xsl:param name="f"/>
		<xsl:if test="$f">
			<xsl:if test="$f/@name"><xsl:value-of select="concat('font-family: &quot;', $f/@name, '&quot;, sans-serif; ')"/></xsl:if>
			<xsl:if test="$f/@size"><xsl:value-of select="concat('font-size: ', $f/@size, 'pt; ')"/></xsl:if>
			<xsl:if test="$f/@weight"><xsl:value-of select="concat('font-weight: ', $f/@weight, '; ')"/></xsl:if>
			<xsl:if test="$f/@effects = 'underline'">text-decoration: underline; </xsl:if>
			<xsl:if test="$f/@form"><xsl:value-of select="concat('font-style: ', $f/@form, '; ')"/></xsl:if>
		</xsl:if>
	</xsl:template>

	<xsl:template name="colors">
		<xsl:text>color: </xsl:text>
		<xsl:call-template name="color"><xsl:with-param name="c" select="*[local-name() = 'pf_fontcolor']"/><xsl:with-param name="default" select="'#000000'"/></xsl:call-template>
		<xsl:text>; </xsl:text>
		<xsl:call-template name="bgcolor"><xsl:with-param name="c" select="*[local-name() = 'pf_bgcolor']"/></xsl:call-template>
	</xsl:template>

	<xsl:template name="justify">
		<xsl:if test="*[local-name() = 'pf_justify'] != ''">
			<xsl:value-of select="concat('text-align: ', *[local-name() = 'pf_justify'], '; ')"/>
		</xsl:if>
	</xsl:template>

	<xsl:template name="bgcolor">
		<xsl:param name="c"/>
		<xsl:if test="string($c) != ''">
			<xsl:text>background-color: </xsl:text>
			<xsl:call-template name="color"><xsl:with-param name="c" select="$c"/><xsl:with-param name="default" select="'transparent'"/></xsl:call-template>
			<xsl:text>; </xsl:text>
		</xsl:if>
	</xsl:template>

	<!-- a colour as CustomOptionCreator writes it: #RRGGBB or "transparent" -->
	<xsl:template name="color">
		<xsl:param name="c"/>
		<xsl:param name="default"/>
		<xsl:choose>
			<xsl:when test="string($c) = 'transparent' or (starts-with(string($c), '#') and string-length(string($c)) = 7 and translate(substring(string($c), 2), '0123456789ABCDEFabcdef', '') = '')">
				<xsl:value-of select="string($c)"/>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$default"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- the part of a path after its last / (File.separator here, as Translator.makeFile names the enclosed file) -->
	<xsl:template name="basename">
		<xsl:param name="path"/>
		<xsl:choose>
			<xsl:when test="contains($path, '/')">
				<xsl:call-template name="basename"><xsl:with-param name="path" select="substring-after($path, '/')"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$path"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- a text whose line breaks are written as <br> (the about box texts) -->
	<xsl:template name="br-text">
		<xsl:param name="text"/>
		<xsl:choose>
			<xsl:when test="contains($text, '&lt;br&gt;')">
				<xsl:value-of select="substring-before($text, '&lt;br&gt;')"/>
				<br/>
				<xsl:call-template name="br-text"><xsl:with-param name="text" select="substring-after($text, '&lt;br&gt;')"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- the page's script: it reads what it needs from the form's data-* attributes -->
	<xsl:template name="script">
		<script type="text/javascript">
var pwsAttachChanged = false;
function pwsForm() { return document.getElementById('pwsForm'); }
function pwsPrefix() { return pwsForm().getAttribute('data-prefix'); }
function pwsDirty() { pwsForm().elements[pwsPrefix() + 'DirtyFlag'].value = 'true'; }
function pwsToggle(id) { var d = document.getElementById(id); d.style.display = (d.style.display == 'none') ? 'block' : 'none'; }
function pwsSubmit(action, trigger, target) {
	var f = pwsForm(), p = pwsPrefix(), a = f.getAttribute('action');
	f.elements[p + 'Action'].value = action;
	f.elements['TriggerItem'].value = trigger;
	if (f.getAttribute('data-submit') &amp;&amp; (action == 'submit' || action == 'done')) f.setAttribute('action', f.getAttribute('data-submit'));
	if (target || action == 'save') { f.target = target ? target : ''; f.setAttribute('action', f.getAttribute('data-filter')); }
	f.submit();
	f.target = ''; f.setAttribute('action', a);
}
function pwsButton(b) {
	var a = b.getAttribute('data-action'), t = b.getAttribute('data-trigger'), u = b.getAttribute('data-url');
	if (a == 'print') pwsSubmit(a, t, '_blank');
	else if (a == 'goto') location.hash = 'pws-page-' + (u.indexOf('.') &gt; 0 ? u.substring(1, u.indexOf('.')) : u.substring(1));
	else if (a == 'link') window.open(u);
	else if (a == 'attachments') pwsShowAttachments(b.getAttribute('data-group'));
	else if (a) pwsSubmit(a, t);
}
function pwsShowAttachments(group) {
	var f = document.getElementById('pwsEncloseForm');
	f.elements[pwsPrefix() + 'DataGroup'].value = group ? group : '';
	document.getElementById('pwsAttachments').style.display = 'block';
}
function pwsEnclose() {
	var f = document.getElementById('pwsEncloseForm'), p = pwsPrefix(), name = f.elements['encloseFilePicker'].value;
	name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	if (name == '') return;
	f.elements[p + 'FileName'].value = pwsForm().getAttribute('data-page') + '/' + name;
	window.open('', 'pwsEnclose', 'width=400,height=200');
	f.submit();
}
function pwsFile(action, b) {
	var f = document.getElementById('pwsFileForm'), p = pwsPrefix();
	f.elements[p + 'Action'].value = action;
	f.elements[p + 'FileName'].value = b.getAttribute('data-file');
	f.elements[p + 'DataGroup'].value = (action == 'remove') ? b.getAttribute('data-group') : '';
	if (action == 'remove') { window.open('', 'pwsEnclose', 'width=400,height=200'); f.target = 'pwsEnclose'; }
	else f.target = '_blank';
	f.submit();
}
/* called by the answers of enclose and remove, in the pop-up */
function doSingleEncloseArrayUpdate(path, fileName) { pwsAttachChanged = true; }
function doMultpileEncloseArrayUpdate(dataGroup, path, fileName) { pwsAttachChanged = true; }
function doRemoveArrayUpdate(dataGroup, path) { pwsAttachChanged = true; }
function doEncloseCancel(isImage) {
	document.getElementById('pwsAttachments').style.display = 'none';
	if (pwsAttachChanged) { pwsAttachChanged = false; pwsSubmit('refresh', ''); }
}
function pwsPing() {
	var f = pwsForm(), p = pwsPrefix(), l = f.getAttribute('data-filter');
	new Image().src = l + (l.indexOf('?') &lt; 0 ? '?' : '&amp;') + p + 'Action=ping&amp;' + p + 'FormInstance='
		+ encodeURIComponent(f.elements[p + 'FormInstance'].value) + '&amp;pwsTime=' + new Date().getTime();
}
(function () {
	var m = document.getElementById('pwsMessage'), freq = parseInt(pwsForm().getAttribute('data-contact'), 10);
	if (m) m.textContent = m.textContent.replace(/\\n/g, '\n').replace(/\\"/g, '"');
	if (freq &gt; 0) setInterval(pwsPing, freq);
})();
</script>
		<xsl:if test="$isDebug = 'true'">
			<script type="text/javascript">
function pwsDebugLine(s) { document.getElementById('pwsDebugText').appendChild(document.createTextNode(s + '\n')); }
function addDebugParameter(name, value, where) { pwsDebugLine('parameter (' + where + ') ' + name + ' = ' + value); }
function addDebugHeader(name, value) { pwsDebugLine('header ' + name + ': ' + value); }
function addDebugMessage(message) { pwsDebugLine(message); }
<xsl:value-of select="$debugWindowText"/>
</script>
		</xsl:if>
	</xsl:template>

</xsl:stylesheet>
