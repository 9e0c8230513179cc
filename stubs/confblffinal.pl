#!/usr/bin/perl
# Stand-in for the PBX installation's /etc/coraltele/confblffinal.pl, which publishes a BLF state
# and is not available here. It takes the same two arguments, <blf>@<pbxdomain> and <state>, and
# appends them as one line to /var/log/coraltele/confblffinal.log, so that a run can see what was
# published.
use strict;
use warnings;
use File::Path qw(make_path);

my ($target, $state) = @ARGV;
die "usage: confblffinal.pl <blf>\@<pbxdomain> <state>\n" unless defined $state;
my $dir = '/var/log/coraltele';
make_path($dir) unless -d $dir;
open(my $log, '>>', "$dir/confblffinal.log") or die "confblffinal.log: $!\n";
print $log "$target $state\n";
close($log);
