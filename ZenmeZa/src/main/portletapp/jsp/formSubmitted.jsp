<%-- FormViewPortlet shows this page once a submitted form is saved in the submissions folder. --%>
<p id="formSubmitted">The form was submitted and saved in the submissions folder. Choose a form in the forms list to go on.</p>
