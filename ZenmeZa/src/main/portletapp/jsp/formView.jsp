<%-- The view of FormViewPortlet while no form is chosen. --%>
<p id="noForm">Choose a form in the forms list to show it here.</p>
