/*
 * The list's quick search (form/view/FormViewList with the form's DoQuickSearch; the input
 * #QuickSearchInput of the list menu, html/MenuBuilder with Policy.doQuicksearchInListMenu):
 * suggestions from autocomplete (QuicksearchAutocomplete, subtype = the list's SagID), answered as
 * 'title <i>DataID</i>'; choosing one shows that record.
 */
jQuery(function($) {
	var input = $('#QuickSearchInput'), SagID = /SagID=(\d+)/.exec($('#menuList a[href*="SagID="]').attr('href'));
	if (!input.length || !SagID) return;
	input.autocomplete({
		minLength: 1, delay: 300, autoFocus: true,
		source: function(request, response) {
			$.getJSON('autocomplete', { type: 'dk.p2e.blanket.form.handler.QuicksearchAutocomplete', subtype: SagID[1], term: request.term }, function(rows) {
				response($.map(rows, function(row) {
					var item = /^(.*) <i>(\d+)<\/i>$/.exec(row);
					return item ? { label: item[1], value: item[1], DataID: item[2] } : { label: row, value: row };
				}));
			});
		},
		select: function(event, ui) {
			if (ui.item.DataID) location.href = 'main?command=show&SagID=' + SagID[1] + '&DataID=' + ui.item.DataID;
		}
	});
});
